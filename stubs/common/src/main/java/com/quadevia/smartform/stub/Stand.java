package com.quadevia.smartform.stub;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in portal (tests and start commands only, never deployed): makes an object of
 * a portal interface that answers its calls from a function. What the function leaves unanswered
 * (null) comes back as null, 0 or false.
 */
public final class Stand {

	public interface Answers {
		Object answer(Method method, Object[] args) throws Exception;
	}

	public static <T> T of(Class<T> type, Answers answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object[] a = args == null ? new Object[0] : args;
			if (method.getName().equals("equals") && a.length == 1) {
				return proxy == a[0];
			}
			if (method.getName().equals("hashCode") && a.length == 0) {
				return System.identityHashCode(proxy);
			}
			Object value = answers.answer(method, a);
			if (value == null && method.getName().equals("toString")) {
				return type.getSimpleName();
			}
			Class<?> returns = method.getReturnType();
			if (value == null && returns.isPrimitive() && returns != void.class) {
				return Array.get(Array.newInstance(returns, 1), 0);
			}
			return value;
		}));
	}

	/**
	 * A model whose methods answer from the given name and value pairs, whatever their arguments.
	 */
	public static <T> T model(Class<T> type, Object... namesAndValues) {
		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put((String)namesAndValues[i], namesAndValues[i + 1]);
		}
		return of(type, (method, args) -> values.get(method.getName()));
	}

}
