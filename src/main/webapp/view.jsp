<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/aui" prefix="aui" %>

<portlet:defineObjects />

<portlet:actionURL name="runSync" var="runSyncURL" />

<aui:form action="${runSyncURL}" method="post" name="fm">
  <aui:input name="url" label="JSON feed URL" type="text" />
  <aui:button type="submit" value="Synchronize" />
</aui:form>
