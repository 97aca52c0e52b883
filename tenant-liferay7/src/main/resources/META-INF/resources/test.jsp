<%-- Shows what a form on this page would be given. --%>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.quadevia.smartform.tenant.Liferay7ClientEnvironment" %>
<%@ page import="com.quadevia.tenant.client.util.ClientEnvironment" %>
<%@ page import="com.quadevia.tenant.client.util.JSONUserData" %>
<%
ClientEnvironment env = Liferay7ClientEnvironment.from((HttpServletRequest)request.getAttribute("httpRequest"));
JSONUserData user = env.getUser();
%>
<p>Initiator id: <%= HtmlUtil.escape(env.getInitiatorId()) %></p>
<p>User id: <%= HtmlUtil.escape(user.getUserId()) %></p>
<p>Roles: <%= HtmlUtil.escape(String.join(", ", user.getRoles())) %></p>
