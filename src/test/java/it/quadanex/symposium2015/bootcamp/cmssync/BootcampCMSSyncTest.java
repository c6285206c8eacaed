/*
 * Tests the CMS sync portlet action and its background task executor against mocked portal
 * services, with no running portal. Static setup installs the mocks once into the portal's static
 * facades, and setUp clears their stubs and recorded calls before each test. _runSync runs the
 * portlet action on a mocked request and captures the task context map it hands to the background
 * task service. _execute passes that same map to the executor through a mocked BackgroundTask, so
 * every executor test goes through the portlet first. The tests share the static mocks, so each
 * one depends on the reset in setUp.
 */
package it.quadanex.symposium2015.bootcamp.cmssync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.kernel.backgroundtask.BackgroundTaskConstants;
import com.liferay.portal.kernel.backgroundtask.BackgroundTaskResult;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactory;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.model.BackgroundTask;
import com.liferay.portal.service.BackgroundTaskLocalService;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.service.ServiceContextFactory;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.portal.util.Portal;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portlet.dynamicdatamapping.model.DDMStructure;
import com.liferay.portlet.dynamicdatamapping.service.DDMStructureLocalService;
import com.liferay.portlet.dynamicdatamapping.util.DDM;
import com.liferay.portlet.dynamicdatamapping.util.DDMUtil;
import com.liferay.portlet.journal.NoSuchArticleException;
import com.liferay.portlet.journal.model.JournalArticle;
import com.liferay.portlet.journal.service.JournalArticleLocalService;
import com.liferay.portlet.journal.util.JournalConverter;
import com.liferay.portlet.journal.util.JournalConverterUtil;

import it.quadanex.symposium2015.bootcamp.cmssync.job.BootcampCMSSyncTaskExecutor;
import it.quadanex.symposium2015.bootcamp.cmssync.portlet.BootcampCMSSyncPortlet;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

// The portal's facades keep the first service they get: one set of mocks
public class BootcampCMSSyncTest {

  /**
   * Registers the three local service mocks under their interface names, so lookups through the
   * portal bean locator return _tasks, _structures and _articles.
   */
  @BeforeClass
  public static void setUpPortal() throws Exception {
    BeanLocator beanLocator = mock(BeanLocator.class);
    when(beanLocator.locate(BackgroundTaskLocalService.class.getName()))
        .thenReturn(_tasks);
    when(beanLocator.locate(DDMStructureLocalService.class.getName()))
        .thenReturn(_structures);
    when(beanLocator.locate(JournalArticleLocalService.class.getName()))
        .thenReturn(_articles);
    PortalBeanLocatorUtil.setBeanLocator(beanLocator);

    JSONFactory jsonFactory = mock(JSONFactory.class);
    // Builds a real JSONArrayImpl from the given string, so the executor parses a real feed; other
    // JSONFactory methods keep Mockito's default answers.
    when(jsonFactory.createJSONArray(any())).thenAnswer(
        i -> new JSONArrayImpl((String) i.getArgument(0)));
    new JSONFactoryUtil().setJSONFactory(jsonFactory);
    new HttpUtil().setHttp(_http);
    new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
    // RETURNS_MOCKS makes chained query building return mocks instead of null, so the portlet can
    // build its task query without real persistence.
    new DynamicQueryFactoryUtil().setDynamicQueryFactory(
        mock(DynamicQueryFactory.class, RETURNS_MOCKS));
    // Kept as a field, unlike the query factory, so the first test can verify which restrictions
    // the portlet asked for.
    new RestrictionsFactoryUtil().setRestrictionsFactory(_restrictions);
    new DDMUtil().setDDM(_ddm);
    JournalConverter journalConverter = mock(JournalConverter.class);
    // Every converted article body becomes "<root/>", which is the content the updateArticle check
    // expects.
    when(journalConverter.getContent(any(), any())).thenReturn("<root/>");
    new JournalConverterUtil().setJournalConverter(journalConverter);

    Portal portal = mock(Portal.class);
    // Class name id 10 matches the fetchStructure stub for the NEWS structure; any other id would
    // return null.
    when(portal.getClassNameId(JournalArticle.class)).thenReturn(10L);
    // With en_US as the site default and es_ES also available, a Spanish translation gets en_US as
    // its default language.
    when(portal.getSiteDefaultLocale(_GROUP_ID)).thenReturn(_US);
    new PortalUtil().setPortal(portal);
    Language language = mock(Language.class);
    when(language.getAvailableLocales(_GROUP_ID)).thenReturn(
        new Locale[] {_US, _ES});
    new LanguageUtil().setLanguage(language);
  }

  @Before
  public void setUp() {
    // Clears stubs and recorded calls on the shared mocks, so each verify counts only calls made
    // in the current test.
    reset(_tasks, _structures, _articles, _http, _ddm, _restrictions);
    // Reset drops these stubs too, so they must be set again before each test.
    when(_http.getDomain(_URL)).thenReturn("127.0.0.1:8000");
    when(_http.getProtocol(_URL)).thenReturn("http");
  }

  @Test
  public void runSyncAddsOneTaskUnlessOneIsRunningForTheSite()
      throws Exception {

    // _runSync has already verified that exactly one task was added.
    Map<String, Serializable> taskContextMap = _runSync();

    assertEquals(Arrays.asList(2L, _GROUP_ID, _URL), Arrays.asList(
        taskContextMap.get("userId"), taskContextMap.get("groupId"),
        taskContextMap.get("url")));
    assertTrue(taskContextMap.get("serviceContext") instanceof ServiceContext);
    // The portlet counts this site's tasks that are new, queued or in progress.
    verify(_restrictions).eq("groupId", _GROUP_ID);
    verify(_restrictions).eq("status", BackgroundTaskConstants.STATUS_NEW);
    verify(_restrictions).eq("status", BackgroundTaskConstants.STATUS_QUEUED);
    verify(_restrictions).eq(
        "status", BackgroundTaskConstants.STATUS_IN_PROGRESS);

    // No reset happens between the two runs, and verify defaults to one call, so the second
    // _runSync passes only if the count of 1 stopped a second addBackgroundTask.
    when(_tasks.dynamicQueryCount(any(DynamicQuery.class))).thenReturn(1L);
    _runSync(); // verifies that still one task was added
  }

  @Test
  public void executeAddsNewUpdatesExistingAndReportsTheRest()
      throws Exception {

    // Matches only requests whose location is _URL. The news structure has three contents (3
    // without a summary, 1 in two languages, 2 in English only), and events has one content.
    when(_http.URLtoString(argThat((Http.Options o) ->
        _URL.equals(o.getLocation())))).thenReturn("[{'name': 'news', "
            + "'contents': [{'id': '3', 'en_US': {'title': 'Broken'}}, "
            + "{'id': '1', 'en_US': {'title': 'Hello', 'summary': 'Hi'}, "
            + "'es_ES': {'title': 'Hola', 'summary': 'Buenas'}}, "
            + "{'id': '2', 'en_US': {'title': 'Again'}}]}, "
            + "{'name': 'events', 'contents': [{'id': '1'}]}]");
    DDMStructure structure = mock(DDMStructure.class);
    when(structure.getStructureId()).thenReturn(30L);
    // A LinkedHashSet keeps the field order fixed, so the generated _fieldsDisplay value is
    // stable.
    when(structure.getFieldNames()).thenReturn(
        new LinkedHashSet<String>(Arrays.asList("summary", "_fieldsDisplay")));
    when(_structures.fetchStructure(_GROUP_ID, 10L, "NEWS", false))
        .thenReturn(structure);
    List<ServiceContext> fieldsRequests = new ArrayList<ServiceContext>();
    // Cloning keeps the attributes as they were at each call, so later changes to the same context
    // cannot alter the recorded snapshots.
    when(_ddm.getFields(eq(30L), any(ServiceContext.class))).thenAnswer(i -> {
      fieldsRequests.add((ServiceContext) ((ServiceContext) i.getArgument(1))
          .clone());
      return null;
    });
    // NEWS_3 fails with a system error, NEWS_1 is missing and so gets inserted, and NEWS_2 exists
    // and gets updated at folder 5 and version 1.1.
    when(_articles.getLatestArticle(_GROUP_ID, "NEWS_3")).thenThrow(
        new SystemException("database down"));
    when(_articles.getLatestArticle(_GROUP_ID, "NEWS_1")).thenThrow(
        new NoSuchArticleException());
    JournalArticle existing = mock(JournalArticle.class);
    when(existing.getFolderId()).thenReturn(5L);
    when(existing.getVersion()).thenReturn(1.1);
    when(_articles.getLatestArticle(_GROUP_ID, "NEWS_2")).thenReturn(existing);

    BackgroundTaskResult result = _execute();

    // The task still counts as successful, because one failed article and a missing structure are
    // only reported in the message.
    assertEquals(BackgroundTaskConstants.STATUS_SUCCESSFUL, result.getStatus());
    String report = result.getStatusMessage();
    // The report lines follow feed order, and the failure line carries the exception class in
    // brackets followed by its message.
    assertTrue(report, report.contains("Web content NEWS_3 failed: ["
        + SystemException.class.getName() + "] database down\n"
        + "Insert web content NEWS_1\nUpdate web content NEWS_2\n"
        + "Synchronize structure EVENTS\nStructure EVENTS not found"));

    ServiceContext spanish = fieldsRequests.get(2); // NEWS_1 in es_ES
    assertEquals(Arrays.asList("es_ES", "es_ES", "en_US"), Arrays.asList(
        spanish.getAttribute("languageId"), spanish.getAttribute("toLanguageId"),
        spanish.getAttribute("defaultLanguageId")));
    // _fieldsDisplay names the instance key of the summary field, and that key holds the field's
    // localized value.
    String summary = (String) spanish.getAttribute("_fieldsDisplay");
    assertTrue(summary.startsWith("summary_INSTANCE_"));
    assertEquals("Buenas", spanish.getAttribute(summary));

    // addArticle takes many parameters, so the first call is read by position: 5 is the article
    // id, 8 the title map, 12 the structure key and 13 the template key.
    Object[] added = mockingDetails(_articles).getInvocations().stream()
        .filter(i -> i.getMethod().getName().equals("addArticle"))
        .findFirst().get().getArguments();
    assertEquals(Arrays.asList("NEWS_1", "NEWS", "NEWS-TPL", "Hello", "Hola"),
        Arrays.asList(added[5], added[12], added[13],
            ((Map<?, ?>) added[8]).get(_US), ((Map<?, ?>) added[8]).get(_ES)));
    // NEWS_2 has only an en_US title, so the title map holds one entry. The folder and version
    // come from the existing article, and the user id 2 comes from the theme display.
    verify(_articles).updateArticle(eq(2L), eq(_GROUP_ID), eq(5L),
        eq("NEWS_2"), eq(1.1), eq(Collections.singletonMap(_US, "Again")),
        any(), eq("<root/>"), any(), any());
  }

  @Test
  public void executeFailsWithTheMessageWhenTheFeedCannotBeRead()
      throws Exception {

    // Any feed request fails, so the exception message becomes the task's status message with
    // STATUS_FAILED.
    when(_http.URLtoString(any(Http.Options.class))).thenThrow(
        new IOException("Connection refused"));

    BackgroundTaskResult result = _execute();

    assertEquals(BackgroundTaskConstants.STATUS_FAILED, result.getStatus());
    assertEquals("Connection refused", result.getStatusMessage());
  }

  /**
   * Runs the portlet first, so the executor receives the exact context map the portlet built.
   */
  private static BackgroundTaskResult _execute() throws Exception {
    Map<String, Serializable> taskContextMap = _runSync();
    BackgroundTask backgroundTask = mock(BackgroundTask.class);
    when(backgroundTask.getTaskContextMap()).thenReturn(taskContextMap);

    return new BootcampCMSSyncTaskExecutor().execute(backgroundTask);
  }

  private static Map<String, Serializable> _runSync() throws Exception {
    ThemeDisplay themeDisplay = mock(ThemeDisplay.class);
    when(themeDisplay.getUserId()).thenReturn(2L);
    when(themeDisplay.getScopeGroupId()).thenReturn(_GROUP_ID);
    ActionRequest actionRequest = mock(ActionRequest.class);
    when(actionRequest.getAttribute(WebKeys.THEME_DISPLAY)).thenReturn(
        themeDisplay);
    when(actionRequest.getParameter("url")).thenReturn(_URL);

    // The static mock lasts only for this block; closing it restores ServiceContextFactory for the
    // rest of the JVM.
    try (MockedStatic<ServiceContextFactory> serviceContextFactory =
        mockStatic(ServiceContextFactory.class)) {

      serviceContextFactory.when(() -> ServiceContextFactory.getInstance(
          actionRequest)).thenReturn(new ServiceContext());
      new BootcampCMSSyncPortlet().runSync(actionRequest, null);
    }

    // A raw Map captor is used because ArgumentCaptor.forClass cannot express Map<String,
    // Serializable>.
    ArgumentCaptor<Map> taskContextMap = ArgumentCaptor.forClass(Map.class);
    // Verifies one call in total since the last reset, which is how the second run in the first
    // test proves that no task was added.
    verify(_tasks).addBackgroundTask(eq(2L), eq(_GROUP_ID),
        eq("BOOTCAMP_CMS_SYNC"), any(String[].class),
        eq(BootcampCMSSyncTaskExecutor.class), taskContextMap.capture(),
        any(ServiceContext.class));

    return taskContextMap.getValue();
  }

  private static final Locale _ES = new Locale("es", "ES");
  /**
   * Site id that the Portal, Language and structure stubs are keyed on.
   */
  private static final long _GROUP_ID = 20;
  private static final String _URL = "http://127.0.0.1:8000/feed.json";
  private static final Locale _US = Locale.US;

  /**
   * Static final mocks, because the facades keep the first instance they receive; setUp resets
   * them between tests instead of replacing them.
   */
  private static final JournalArticleLocalService _articles = mock(
      JournalArticleLocalService.class);
  private static final DDM _ddm = mock(DDM.class);
  private static final Http _http = mock(Http.class);
  private static final RestrictionsFactory _restrictions = mock(
      RestrictionsFactory.class, RETURNS_MOCKS);
  private static final DDMStructureLocalService _structures = mock(
      DDMStructureLocalService.class);
  private static final BackgroundTaskLocalService _tasks = mock(
      BackgroundTaskLocalService.class);

}
