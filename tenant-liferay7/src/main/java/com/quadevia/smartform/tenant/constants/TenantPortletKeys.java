/*
 * Portlet name strings that tie the component registrations together. A panel app, a portlet and
 * an MVC action command each match one another only when they declare the same one of these values
 * as javax.portlet.name.
 */
package com.quadevia.smartform.tenant.constants;

public class TenantPortletKeys {
    public static final String FormListPortlet = "com_quadevia_smartform_tenant_portlet_FormListPortlet";
    public static final String FormTestDisplayPortlet = "com_quadevia_smartform_tenant_portlet_FormTestDisplayPortlet";
    public static final String FormDisplayPortlet = "com_quadevia_smartform_tenant_portlet_FormDisplayPortlet";

    public static final String LegacyAdminPortlet = "com_quadevia_smartform_tenant_portlet_LegacyAdminPortlet";
    /**
     * SmartformsPanelApp binds to the portlet registered under this name, and
     * UpdateCredentialsAction attaches its command to it.
     */
    public static final String AdminPortlet = "com_quadevia_smartform_tenant_portlet_SmartformsPanelApp";
    /**
     * PAdminPortlet registers under this name, and UpdateCredentialsPAction attaches its command
     * to it.
     */
    public static final String PAdminPortlet = "com_quadevia_smartform_tenant_portlet_SmartformsAdminPortlet";
}
