/*
 * Portlet action that starts a CMS synchronization for the current site. runSync takes the user,
 * the scope group and the url request parameter, packs them with a service context into a task
 * context map, and registers a background task run by BootcampCMSSyncTaskExecutor. It skips this
 * when a task for the same group is already new, queued or in progress. The method is
 * synchronized, so on one portlet instance the check and the add cannot interleave between two
 * requests.
 */
package it.quadanex.symposium2015.bootcamp.cmssync.portlet;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.servlet.ServletContextPool;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.service.BackgroundTaskLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.service.ServiceContextFactory;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.util.bridges.mvc.MVCPortlet;

import it.quadanex.symposium2015.bootcamp.cmssync.job.BootcampCMSSyncTaskExecutor;
import it.quadanex.symposium2015.bootcamp.cmssync.util.BootcampCMSSyncUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class BootcampCMSSyncPortlet extends MVCPortlet {

  public synchronized void runSync(ActionRequest actionRequest,
      ActionResponse actionResponse) throws PortalException, SystemException {

    ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest
        .getAttribute(WebKeys.THEME_DISPLAY);

    long userId = themeDisplay.getUserId();
    long groupId = themeDisplay.getScopeGroupId();

    String url = ParamUtil.getString(actionRequest, "url");

    ServiceContext serviceContext = ServiceContextFactory
        .getInstance(actionRequest);
    // The context is stored in the task map and read later by the background task, after this
    // request has ended, so the request reference is cleared.
    serviceContext.setRequest(null);

    Map<String, Serializable> taskContextMap = new HashMap<String, Serializable>();
    taskContextMap.put("userId", userId);
    taskContextMap.put("groupId", groupId);
    taskContextMap.put("url", url);
    taskContextMap.put("serviceContext", serviceContext);

    // When a sync for this group is pending or running, no task is added and the action returns
    // with no feedback.
    if (BootcampCMSSyncUtil.isSynchronizationRunning(groupId)) {
      // avoid concurrent task executions

    } else {

      BackgroundTaskLocalServiceUtil.addBackgroundTask(userId, groupId,
          "BOOTCAMP_CMS_SYNC",
          ServletContextPool.keySet().toArray(new String[0]),
          BootcampCMSSyncTaskExecutor.class, taskContextMap,
          new ServiceContext());
    }
  }

}
