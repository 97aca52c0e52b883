<%-- The credentials form; the portlet sets updateCredentialsUrl only for a signed-in user. --%>
<% String updateCredentialsUrl = (String)request.getAttribute("updateCredentialsUrl"); %>
<% if (updateCredentialsUrl != null) { %>
<form action="<%= updateCredentialsUrl %>" method="post">
	<p><label>Client id <input name="clientId" type="text" /></label></p>
	<p><label>Secret <input name="secret" type="password" /></label></p>
	<p><label>Region <input name="region" type="text" /></label></p>
	<p><label>Provisioning key <input name="provKey" type="text" /></label></p>
	<p><input type="submit" value="Save" /></p>
</form>
<% } %>
