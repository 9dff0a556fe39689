/*
 * Turns a list of attachments into one JSON object shaped like a search response, with start,
 * size, totalSize and a results array. toJSONObject calls getResult for each attachment. getResult
 * adds display fields and nests the object from getContent, which holds the container, web UI
 * links, label metadata and space built by the other helpers. Each helper builds a fresh object,
 * so calls share no state.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;

import java.util.List;

public class AttachmentToResultConverter {

  /**
   * Key names written into the JSON; one key, such as TITLE or LINKS, is reused at several nesting
   * levels.
   */
  public static final String ID = "id";
  public static final String SIZE = "size";
  public static final String START = "start";
  public static final String TOTAL_SIZE = "totalSize";
  public static final String RESULTS = "results";
  public static final String CONTENT = "content";
  public static final String CONTAINER = "container";
  public static final String TITLE = "title";
  public static final String LINKS = "_links";
  public static final String WEBUI = "webui";
  public static final String ENTITY_TYPE = "entityType";
  public static final String TYPE = "type";
  public static final String URL = "url";

  public static final String ICON_CSS_CLASS = "iconCssClass";

  public static final String SPACE = "space";
  public static final String KEY = "key";
  public static final String NAME = "name";

  public static final String ANCESTORS = "ancestors";

  public static final String METADATA = "metadata";
  public static final String LABELS = "labels";
  public static final String PREFIX = "prefix";
  public static final String GLOBAL = "global";

  public static final String ATTACHMENT = "attachment";

  /**
   * Describes the content the attachment belongs to by its id, display title and web UI link,
   * reusing getLinks for the link.
   */
  protected static JSONObject getContainer(ContentEntityObject ceo) {
    JSONObject container = new JSONObject();
    container.put(ID, ceo.getId());
    container.put(TITLE, ceo.getDisplayTitle());
    container.put(LINKS, getLinks(ceo));
    return container;
  }

  protected static JSONObject getContent(Attachment content) {
    JSONObject contentJSON = new JSONObject();
    contentJSON.put(ID, content.getId());
    contentJSON.put(TITLE, content.getDisplayTitle());
    contentJSON.put(TYPE, ATTACHMENT);
    // Attachments are reported with no ancestors, so this is always an empty array.
    contentJSON.put(ANCESTORS, new JSONArray());
    contentJSON.put(CONTAINER, getContainer(content.getContainer()));
    contentJSON.put(LINKS, getLinks(content));
    contentJSON.put(METADATA, getMetadata(content));
    contentJSON.put(SPACE, getSpace(content));
    return contentJSON;
  }

  /**
   * Lists only the labels that Confluence.getLabelsVisibleToCurrentUser returns; each becomes an
   * object whose prefix is always global, and an empty label set gives an empty array.
   */
  protected static JSONArray getLabelResults(ContentEntityObject ceo) {
    JSONArray labelResults = new JSONArray();
    for (Label label : Confluence.getLabelsVisibleToCurrentUser(ceo)) {
      JSONObject labelResult = new JSONObject();
      labelResult.put(PREFIX, GLOBAL);
      labelResult.put(NAME, label.getName());
      labelResults.put(labelResult);
    }
    return labelResults;
  }

  protected static JSONObject getLabels(ContentEntityObject ceo) {
    JSONObject labels = new JSONObject();
    labels.put(RESULTS, getLabelResults(ceo));
    return labels;
  }

  /**
   * Content links come from the content's URL path and, in the overload below, space links from
   * the space URL; both sit under webui.
   */
  protected static JSONObject getLinks(ContentEntityObject ceo) {
    JSONObject links = new JSONObject();
    links.put(WEBUI, Confluence.getUrlPath(ceo));
    return links;
  }

  protected static JSONObject getLinks(Space space) {
    JSONObject links = new JSONObject();
    links.put(WEBUI, Confluence.getSpaceURL(space));
    return links;
  }

  protected static JSONObject getMetadata(ContentEntityObject ceo) {
    JSONObject metadata = new JSONObject();
    metadata.put(LABELS, getLabels(ceo));
    return metadata;
  }

  /**
   * The top-level url points to the attachment preview rather than to the webui link nested under
   * content, and the icon class comes from the content UI support for this attachment.
   */
  public static JSONObject getResult(Attachment content) {
    JSONObject resultJSON = new JSONObject();
    resultJSON.put(ENTITY_TYPE, CONTENT);
    resultJSON.put(ICON_CSS_CLASS, Confluence.getContentUiSupport().getIconCssClass(content));
    resultJSON.put(TITLE, content.getDisplayTitle());
    resultJSON.put(URL, Confluence.getAttachmentPreviewURL(content));
    resultJSON.put(CONTENT, getContent(content));
    return resultJSON;
  }

  /**
   * The space is looked up from the content, and its name is then fetched by key through
   * Confluence.getSpaceName.
   */
  protected static JSONObject getSpace(ContentEntityObject ceo) {
    Space space = Confluence.getSpace(ceo);
    JSONObject spaceJSON = new JSONObject();
    spaceJSON.put(KEY, space.getKey());
    spaceJSON.put(NAME, Confluence.getSpaceName(space.getKey()));
    spaceJSON.put(LINKS, getLinks(space));
    spaceJSON.put(METADATA, getMetadata(ceo));
    return spaceJSON;
  }

  /**
   * No paging is done: start is always 0 and size and totalSize both equal the list size, so three
   * attachments give start 0, size 3, totalSize 3 and three results in list order, while an empty
   * list gives zeros and an empty results array.
   */
  public static JSONObject toJSONObject(List<Attachment> attachments) {
    JSONObject objectJSON = new JSONObject();
    objectJSON.put(START, 0);
    objectJSON.put(SIZE, attachments.size());
    objectJSON.put(TOTAL_SIZE, attachments.size());
    JSONArray resultsJSON = new JSONArray();
    for (Attachment attachment : attachments) {
      resultsJSON.put(getResult(attachment));
    }
    objectJSON.put(RESULTS, resultsJSON);
    return objectJSON;
  }
}
