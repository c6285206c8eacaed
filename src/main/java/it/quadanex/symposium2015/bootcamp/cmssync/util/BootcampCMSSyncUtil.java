/*
 * Fetches a JSON array of structures from a URL and imports their contents as web content articles
 * in one site, building a text report of each step. isSynchronizationRunning counts unfinished
 * background tasks of this executor for a group. synchronize does the import: for each structure
 * whose upper-cased name matches a DDM structure key, it builds an article id, localized titles
 * and structured content for each content. The article is updated if a latest version exists and
 * added otherwise. A failure in one content is recorded in the report, and the loop moves on to
 * the next.
 */
package it.quadanex.symposium2015.bootcamp.cmssync.util;

import com.liferay.portal.kernel.backgroundtask.BackgroundTaskConstants;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.model.BackgroundTask;
import com.liferay.portal.service.BackgroundTaskLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portlet.dynamicdatamapping.model.DDMStructure;
import com.liferay.portlet.dynamicdatamapping.service.DDMStructureLocalServiceUtil;
import com.liferay.portlet.dynamicdatamapping.storage.Fields;
import com.liferay.portlet.dynamicdatamapping.util.DDMUtil;
import com.liferay.portlet.journal.NoSuchArticleException;
import com.liferay.portlet.journal.model.JournalArticle;
import com.liferay.portlet.journal.model.JournalArticleConstants;
import com.liferay.portlet.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portlet.journal.util.JournalConverterUtil;

import it.quadanex.symposium2015.bootcamp.cmssync.job.BootcampCMSSyncTaskExecutor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BootcampCMSSyncUtil {

  /**
   * The criterion is (status NEW or QUEUED or IN_PROGRESS) and the same groupId and this
   * executor's class name; a positive count means true. Any error while building or running the
   * query is logged and yields false, so the caller then adds a task.
   */
  public static boolean isSynchronizationRunning(long groupId) {
    try {
      DynamicQuery dynamicQuery = DynamicQueryFactoryUtil
          .forClass(BackgroundTask.class);

      Criterion criterion = RestrictionsFactoryUtil.eq("status", new Integer(
          BackgroundTaskConstants.STATUS_NEW));
      criterion = RestrictionsFactoryUtil.or(criterion, RestrictionsFactoryUtil
          .eq("status", new Integer(BackgroundTaskConstants.STATUS_QUEUED)));
      criterion = RestrictionsFactoryUtil.or(criterion, RestrictionsFactoryUtil
          .eq("status", new Integer(BackgroundTaskConstants.STATUS_IN_PROGRESS)));

      criterion = RestrictionsFactoryUtil.and(criterion,
          RestrictionsFactoryUtil.eq("groupId", groupId));
      criterion = RestrictionsFactoryUtil.and(criterion,
          RestrictionsFactoryUtil.eq("taskExecutorClassName",
              BootcampCMSSyncTaskExecutor.class.getName()));

      dynamicQuery.add(criterion);

      if (BackgroundTaskLocalServiceUtil.dynamicQueryCount(dynamicQuery) > 0) {
        return true;
      }
    } catch (Throwable t) {

      if (_log.isErrorEnabled()) {
        _log.error(t, t);
      }
    }

    return false;
  }

  /**
   * Expects an array of objects, each with a name and a contents array. Each content has an id and
   * one object per site language id (e.g. "en_US") holding a title and one value per structure
   * field name. The report lists start and end times, each structure, and for each content whether
   * it was inserted, updated or failed.
   */
  public static String synchronize(long userId, long groupId, String url,
      ServiceContext serviceContext) throws Exception {

    StringBuilder report = new StringBuilder();

    if (_log.isInfoEnabled()) {
      _log.info("START synchronization for site " + groupId);
    }
    report.append("START synchronization for site ").append(groupId)
        .append(" at ").append(DateUtil.newDate()).append("\n");

    report.append("Get json from URL: ").append(url).append("\n");
    if (_log.isDebugEnabled()) {
      _log.debug("Get json from URL: " + url);
    }
    // An unreachable URL, or text that is not a JSON array, throws here before any article is
    // touched, and the exception leaves synchronize.
    JSONArray jsonStructures = _getJSONContents(url);

    long classNameId = PortalUtil.getClassNameId(JournalArticle.class);

    Locale[] siteLocales = LanguageUtil.getAvailableLocales(groupId);
    Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(groupId);

    for (int i = 0; i < jsonStructures.length(); i++) {

      JSONObject jsonStructure = jsonStructures.getJSONObject(i);

      // Upper-casing lets a JSON name "news" match the key "NEWS"; with a content id of 7 the
      // article id becomes NEWS_7.
      String structureKey = StringUtil.toUpperCase(jsonStructure
          .getString("name"));

      report.append("Synchronize structure ").append(structureKey).append("\n");
      if (_log.isDebugEnabled()) {
        _log.debug("Synchronize structure  " + structureKey);
      }

      DDMStructure structure = DDMStructureLocalServiceUtil.fetchStructure(
          groupId, classNameId, structureKey, false);

      // A structure absent from the site is only reported, and all of its contents are skipped.
      if (structure != null) {

        JSONArray jsonContents = jsonStructure.getJSONArray("contents");

        for (int j = 0; j < jsonContents.length(); j++) {

          JSONObject jsonContent = jsonContents.getJSONObject(j);

          String contentId = jsonContent.getString("id");
          String articleId = structureKey + "_" + contentId;
          
          // This try covers one content, so a failure in titles, content building, lookup, update
          // or add is appended to the report and the next content still runs.
          try {
            Map<Locale, String> titleMap = _getJournalArticleTitle(
                jsonContent, siteLocales);

            String content = _getJournalArticleContent(structure, jsonContent,
                siteDefaultLocale, siteLocales, serviceContext);

            JournalArticle article = null;
            
            // NoSuchArticleException here means no article has this id; it is logged at debug only
            // and leaves article null, so the insert branch runs.
            try {
              article = JournalArticleLocalServiceUtil.getLatestArticle(
                  groupId, articleId);
            } catch (NoSuchArticleException nsae) {
              if (_log.isDebugEnabled()) {
                _log.debug(nsae.getMessage());
              }
            }

            if (article != null) {
              // web content already present

              report.append("Update web content ").append(articleId)
                  .append("\n");
              if (_log.isDebugEnabled()) {
                _log.debug("Update web content " + articleId);
              }
              if (_log.isTraceEnabled()) {
                _log.trace(content);
              }

              // The update keeps the latest version's folder, description map and layout uuid,
              // replacing only titles and content, and passes that version's number.
              article = JournalArticleLocalServiceUtil.updateArticle(userId,
                  groupId, article.getFolderId(), articleId,
                  article.getVersion(), titleMap, article.getDescriptionMap(),
                  content, article.getLayoutUuid(), serviceContext);

            } else {

              // web content not yet present

              report.append("Insert web content ").append(articleId)
                  .append("\n");
              if (_log.isDebugEnabled()) {
                _log.debug("Insert web content " + articleId);
              }
              if (_log.isTraceEnabled()) {
                _log.trace(content);
              }

              // The display date is the current time, so the new article shows from the moment of
              // insert; Calendar.MONTH is zero-based, e.g. March gives 2.
              Calendar calendar = CalendarFactoryUtil.getCalendar();
              int displayDateMonth = calendar.get(Calendar.MONTH);
              int displayDateDay = calendar.get(Calendar.DATE);
              int displayDateYear = calendar.get(Calendar.YEAR);
              int displayDateHour = calendar.get(Calendar.HOUR_OF_DAY);
              int displayDateMinute = calendar.get(Calendar.MINUTE);

              // The structure key is used as the DDM structure key, and the template key is it
              // plus "-TPL", e.g. NEWS-TPL.
              article = JournalArticleLocalServiceUtil.addArticle(userId,
                  groupId, 0, JournalArticleConstants.CLASSNAME_ID_DEFAULT, 0,
                  articleId, false, JournalArticleConstants.VERSION_DEFAULT,
                  titleMap, null, content, "general", structureKey,
                  structureKey + "-TPL", null, displayDateMonth, displayDateDay,
                  displayDateYear, displayDateHour, displayDateMinute, 0, 0, 0,
                  0, 0, true, 0, 0, 0, 0, 0, true, true, false, null, null,
                  null, null, serviceContext);
            }
          } catch (Throwable t) {
            // Example line: "Web content NEWS_7 failed: [java.lang.NullPointerException] null",
            // since a null message is appended as the text null.
            report.append("Web content ").append(articleId).append(" failed: [")
                .append(t.getClass().getName()).append("] ")
                .append(t.getMessage()).append("\n");

            if (_log.isErrorEnabled()) {
              _log.error("Web content " + articleId + " failed: ", t);
            }
          }
        }

      } else {

        report.append("Structure ").append(structureKey).append(" not found")
            .append("\n");

        if (_log.isDebugEnabled()) {
          _log.debug("Structure  " + structureKey + " not found");
        }
      }
    }

    report.append("END synchronization for site ").append(groupId)
        .append(" at ").append(DateUtil.newDate()).append("\n");

    if (_log.isInfoEnabled()) {
      _log.info("END synchronization for site " + groupId);
    }
    
    // The report also goes to standard output, besides the info log lines.
    System.out.println(report);

    return report.toString();
  }

  /**
   * A site locale with no object for its language id, or with an empty title, gets no entry, so
   * content without titles yields an empty map.
   */
  private static Map<Locale, String> _getJournalArticleTitle(
      JSONObject jsonContent, Locale[] siteLocales) {

    Map<Locale, String> titleMap = new HashMap<Locale, String>();

    for (Locale locale : siteLocales) {

      String languageId = LocaleUtil.toLanguageId(locale);

      JSONObject jsonLocale = jsonContent.getJSONObject(languageId);

      if (jsonLocale != null) {
        String title = jsonLocale.getString("title");

        if (Validator.isNotNull(title)) {
          titleMap.put(locale, title);
        }
      }
    }

    return titleMap;
  }

  /**
   * For each site locale that has a language object, fills the service context attributes the way
   * a submitted form would and builds a Fields set from them. The sets are merged so fields carry
   * values in all those locales.
   */
  private static String _getJournalArticleContent(DDMStructure structure,
      JSONObject jsonContent, Locale siteDefaultLocale, Locale[] siteLocales,
      ServiceContext serviceContext) throws Exception {

    Fields fields = null;

    for (Locale locale : siteLocales) {

      String languageId = LocaleUtil.toLanguageId(locale);

      JSONObject jsonLocale = jsonContent.getJSONObject(languageId);

      if (jsonLocale != null) {

        List<String> fieldsDisplayValues = new ArrayList<String>();

        Map<String, Serializable> attributes = new HashMap<String, Serializable>();
        attributes.put("defaultLanguageId",
            LocaleUtil.toLanguageId(siteDefaultLocale));
        attributes.put("toLanguageId", languageId);
        attributes.put("languageId", languageId);

        for (String fieldName : structure.getFieldNames()) {

          // _fieldsDisplay lists the field instances to use; it is rebuilt below from the
          // generated names, not read from the JSON.
          if (fieldName.equals("_fieldsDisplay")) {
            // skip

          } else {
            // Each field gets a random instance suffix; the same name is both the value's
            // attribute key and an entry in _fieldsDisplay, which lets DDMUtil pair value and
            // field.
            String name = fieldName + "_INSTANCE_"
                + StringUtil.randomString();

            // GetterUtil turns a null into an empty string, so every structure field gets an
            // attribute.
            attributes.put(name,
                GetterUtil.getString(jsonLocale.getString(fieldName)));

            fieldsDisplayValues.add(name);
          }
        }

        attributes.put("_fieldsDisplay",
            StringUtil.merge(fieldsDisplayValues));

        // This replaces the attributes of the shared context that is later passed to updateArticle
        // or addArticle, so those calls see the last locale's attributes.
        serviceContext.setAttributes(attributes);

        Fields newFields = DDMUtil.getFields(structure.getStructureId(),
            serviceContext);

        // The first locale's fields are the base; each later locale is merged in with its new
        // fields given first.
        if (fields == null) {
          fields = newFields;
        } else {
          fields = DDMUtil.mergeFields(newFields, fields);
        }
      }
    }

    // When no site locale has a language object, fields is still null when passed to the
    // converter.
    return JournalConverterUtil.getContent(structure, fields);
  }

  /**
   * Downloads the URL body as a string with the portal Http client and parses it as a JSON array;
   * a top-level object or other text throws JSONException.
   */
  private static JSONArray _getJSONContents(String url)
      throws JSONException, IOException {

    Http.Options options = new Http.Options();
    options.setLocation(url);

    return JSONFactoryUtil.createJSONArray(HttpUtil.URLtoString(options));
  }

  private static Log _log = LogFactoryUtil
      .getLog(BootcampCMSSyncUtil.class);
}
