/*
 * Runs the CMS synchronization as a portal background task. execute reads userId, groupId, url and
 * serviceContext from the task context map filled by the portlet and passes them to
 * BootcampCMSSyncUtil.synchronize. The returned report becomes the message of a successful result.
 * Any Throwable from that call is logged and turned into a failed result carrying the throwable's
 * message, so synchronization errors do not propagate out of execute.
 */
package it.quadanex.symposium2015.bootcamp.cmssync.job;

import com.liferay.portal.kernel.backgroundtask.BackgroundTaskConstants;
import com.liferay.portal.kernel.backgroundtask.BackgroundTaskResult;
import com.liferay.portal.kernel.backgroundtask.BaseBackgroundTaskExecutor;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.MapUtil;
import com.liferay.portal.model.BackgroundTask;
import com.liferay.portal.service.ServiceContext;

import it.quadanex.symposium2015.bootcamp.cmssync.util.BootcampCMSSyncUtil;

import java.io.Serializable;
import java.util.Map;

public class BootcampCMSSyncTaskExecutor extends BaseBackgroundTaskExecutor {

  public BackgroundTaskResult execute(BackgroundTask backgroundTask)
      throws Exception {

    Map<String, Serializable> taskContextMap = backgroundTask
        .getTaskContextMap();

    // Keys must match those the portlet puts in the map; a missing key yields MapUtil's default
    // instead of an error.
    long userId = MapUtil.getLong(taskContextMap, "userId");
    long groupId = MapUtil.getLong(taskContextMap, "groupId");
    String url = MapUtil.getString(taskContextMap, "url");
    ServiceContext serviceContext = (ServiceContext) taskContextMap
        .get("serviceContext");

    BackgroundTaskResult backgroundTaskResult = null;

    try {

      String report = BootcampCMSSyncUtil.synchronize(userId, groupId, url,
          serviceContext);

      backgroundTaskResult = new BackgroundTaskResult(
          BackgroundTaskConstants.STATUS_SUCCESSFUL, report);

    } catch (Throwable t) {

      if (_log.isErrorEnabled()) {
        _log.error(t, t);
      }

      backgroundTaskResult = new BackgroundTaskResult(
          BackgroundTaskConstants.STATUS_FAILED, t.getMessage());
    }

    return backgroundTaskResult;
  }

  private static Log _log = LogFactoryUtil
      .getLog(BootcampCMSSyncTaskExecutor.class);

}
