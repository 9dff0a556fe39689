/*
 * Wraps the Confluence managers behind static helpers, looking each one up by bean name in the
 * Spring container on every call, with nothing cached here. Permission checks run as the user
 * bound to the request thread. Space categories live as team-namespace labels on each space's
 * description: getLabelNames reads them, and the category queries, the space-label add and remove,
 * and the space filters all build on it. List content properties are stored as JSON array text,
 * which saveContentProperty writes and getContentPropertyList reads back.
 */
package com.bravelix.core.confluence;

import com.atlassian.confluence.content.ui.ContentUiSupport;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.summary.HitHighlighter;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's one way into Confluence: static calls onto the managers that the Confluence
 * container holds, always as the current user.
 */
public class Confluence {

	/**
	 * Characters that Confluence does not allow in a label name.
	 */
	protected static final String INVALID_LABEL_CHARACTERS = ":;,.?&[]()#^*@!<>";
	protected static final int MAX_LABEL_LENGTH = 255;

	public static void addAbstractPageToIndexQueueForUpdate(AbstractPage page, boolean synchronous) {
		((ConfluenceIndexer) getComponent("confluenceIndexer")).reIndex(page);
	}

	public static void addLabel(String labelName, ContentEntityObject ceo) {
		getLabelManager().addLabel(ceo, new Label(labelName));
	}

	public static void addLabels(List<String> labelNames, ContentEntityObject ceo) {
		for (String labelName : labelNames) {
			addLabel(labelName, ceo);
		}
	}

	public static void addLabelsFromStrings(List<String> labelNames, AbstractPage page) {
		addLabels(labelNames, page);
	}

	/**
	 * A space category is a label of the team namespace on the space's description.
	 */
	public static void addSpaceLabel(String labelName, String spaceKey) {
		getLabelManager().addLabel(getSpace(spaceKey).getDescription(), new Label(labelName, Namespace.TEAM));
	}

	public static String auiLabelLozengeHTML(String dataId, String displayString, String classes,
			String attributes, boolean closeable) {
		// Only dataId and displayString are escaped; classes and attributes go in as written, so
		// callers must pass text that is already safe markup.
		return "<span class=\"aui-label " + BravelixString.trimToString(classes) + "\" data-id=\""
				+ BravelixString.escapeXML(dataId) + "\" " + BravelixString.trimToString(attributes) + ">"
				+ BravelixString.escapeXML(displayString)
				+ (closeable ? "<span class=\"aui-icon aui-icon-close\" title=\"remove\">x</span>" : "")
				+ "</span>";
	}

	public static boolean canAdministerSpace(String spaceKey) {
		Space space = getSpace(spaceKey);
		// A missing space gives false without asking the permission manager.
		return space != null && getPermissionManager().hasPermission(getConfluenceUser(), Permission.ADMINISTER, space);
	}

	public static boolean canEdit(AbstractPage page) {
		return page != null && getPermissionManager().hasPermission(getConfluenceUser(), Permission.EDIT, page);
	}

	public static boolean canReadAttachment(Attachment attachment) {
		return getPermissionManager().hasPermission(getConfluenceUser(), Permission.VIEW, attachment);
	}

	public static ConfluenceUser findAnyConfluenceAdministrator() {
		// Walks every user and returns the first administrator in the order the accessor gives;
		// null when there is none.
		for (ConfluenceUser user : getUserAccessor().getUsers()) {
			if (getPermissionManager().isConfluenceAdministrator(user)) {
				return user;
			}
		}
		return null;
	}

	public static Label findLabel(String labelName, ContentEntityObject ceo) {
		// Matches the exact, case-sensitive name in any namespace and returns the first hit.
		for (Label label : ceo.getLabels()) {
			if (label.getName().equals(labelName)) {
				return label;
			}
		}
		return null;
	}

	/**
	 * The page's ancestors, the root first.
	 */
	public static List<Page> getAncestors(AbstractPage page) {
		// Only pages have a hierarchy; a blog post gets an empty list.
		return page instanceof Page ? ((Page) page).getAncestors() : new ArrayList<Page>();
	}

	public static Attachment getAttachment(AbstractPage page, String fileName) {
		return getAttachmentManager().getAttachment(page, fileName);
	}

	public static AttachmentManager getAttachmentManager() {
		return (AttachmentManager) getComponent("attachmentManager");
	}

	public static String getAttachmentPreviewURL(Attachment attachment) {
		ContentEntityObject container = attachment.getContainer();
		// The preview value is "/containerId/attachmentId/fileName", URL-encoded: container 12,
		// attachment 34 and "a b.pdf" give "%2F12%2F34%2Fa+b.pdf".
		return container.getUrlPath() + "?preview="
				+ URLEncoder.encode("/" + container.getId() + "/" + attachment.getId() + "/"
						+ attachment.getFileName(), StandardCharsets.UTF_8);
	}

	public static List<Attachment> getAttachments(AbstractPage page) {
		return getAttachmentManager().getLatestVersionsOfAttachments(page);
	}

	/**
	 * The body's text without markup; an entity with no body gives "".
	 */
	public static String getBodyPlainText(ContentEntityObject ceo) {
		String body = BravelixString.trimToString(ceo.getBodyAsString());
		// Tags become spaces, entities are decoded with &amp; last so an escaped entity stays
		// escaped, then white space collapses: "<p>a&nbsp;&amp;lt;b</p>" becomes "a &lt;b".
		return body.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
				.replaceAll("\\s+", " ").trim();
	}

	public static Object getComponent(String name) {
		return ContainerManager.getComponent(name);
	}

	public static ConfluenceUser getConfluenceUser() {
		// The user of the current request thread; null for an anonymous request.
		return AuthenticatedUserThreadLocal.get();
	}

	public static ContentEntityObject getContentEntity(long id) {
		return ((ContentEntityManager) getComponent("contentEntityManager")).getById(id);
	}

	/**
	 * A list kept in a content property as a JSON array; an unset property gives an empty list.
	 */
	public static BravelixList<String> getContentPropertyList(ContentEntityObject ceo, String key) {
		BravelixList<String> values = new BravelixList<String>();
		// A null entity reads like an unset property and yields the empty list.
		String raw = ceo == null ? null : getContentPropertyManager().getTextProperty(ceo, key);
		if (BravelixString.isSet(raw)) {
			// The text is parsed as a JSON array, the form saveContentProperty writes.
			for (String value : new JSONArray(raw).strings()) {
				values.add(value);
			}
		}
		return values;
	}

	protected static ContentPropertyManager getContentPropertyManager() {
		return (ContentPropertyManager) getComponent("contentPropertyManager");
	}

	public static ContentUiSupport getContentUiSupport() {
		return (ContentUiSupport) getComponent("contentUiSupport");
	}

	/**
	 * Every page below the given one, at any depth.
	 */
	public static List<Page> getDescendants(Page page) {
		return page.getDescendants();
	}

	public static FileUploadManager getFileUploadManager() {
		return (FileUploadManager) getComponent("fileUploadManager");
	}

	public static HitHighlighter getHighlighter(String query) {
		return new HitHighlighter(query);
	}

	protected static I18NBean getI18n() {
		return (I18NBean) getComponent("i18NBean");
	}

	protected static LabelManager getLabelManager() {
		return (LabelManager) getComponent("labelManager");
	}

	/**
	 * The names of the space's categories.
	 */
	public static List<String> getLabelNames(Space space) {
		List<String> names = new ArrayList<String>();
		if (space != null) {
			// Only team-namespace labels count as categories; a null space gives an empty list.
			for (Label label : space.getDescription().getLabels()) {
				if (Namespace.TEAM.equals(label.getNamespace())) {
					names.add(label.getName());
				}
			}
		}
		return names;
	}

	public static List<String> getLabelsForSpace(String spaceKey) {
		return getLabelNames(getSpace(spaceKey));
	}

	/**
	 * The global labels, which every viewer of the content may see.
	 */
	public static List<Label> getLabelsVisibleToCurrentUser(ContentEntityObject ceo) {
		List<Label> labels = new ArrayList<Label>();
		for (Label label : ceo.getLabels()) {
			// Only labels of the global namespace are kept; all others are left out.
			if (Namespace.GLOBAL.equals(label.getNamespace())) {
				labels.add(label);
			}
		}
		return labels;
	}

	public static String getMetaData(AbstractPage page, String key) {
		return getContentPropertyManager().getStringProperty(page, key);
	}

	public static Page getPage(String spaceKey, String title) {
		return getPageManager().getPage(spaceKey, title);
	}

	public static PageBuilderService getPageBuilderService() {
		return (PageBuilderService) getComponent("pageBuilderService");
	}

	protected static PageManager getPageManager() {
		return (PageManager) getComponent("pageManager");
	}

	public static AbstractPage getPageOrBlogPost(long id) {
		return getPageManager().getAbstractPage(id);
	}

	public static AbstractPage getPageOrBlogPost(String id) {
		return getPageOrBlogPost(BravelixNumber.parseLong(id));
	}

	protected static PermissionManager getPermissionManager() {
		return (PermissionManager) getComponent("permissionManager");
	}

	public static Space getSpace(ContentEntityObject ceo) {
		// An attachment is resolved to its container first, so it reports the space of its page.
		if (ceo instanceof Attachment) {
			ceo = ((Attachment) ceo).getContainer();
		}
		// Any entity that is not a page or blog post gives null.
		return ceo instanceof AbstractPage ? ((AbstractPage) ceo).getSpace() : null;
	}

	public static Space getSpace(String spaceKey) {
		// A null key gives null without asking the space manager.
		return spaceKey == null ? null : getSpaceManager().getSpace(spaceKey);
	}

	/**
	 * Every category that some space has, once each.
	 */
	public static List<Label> getSpaceCategories() {
		List<Label> categories = new ArrayList<Label>();
		for (Space space : getSpaceManager().getAllSpaces()) {
			for (Label label : space.getDescription().getLabels()) {
				// contains relies on Label equality, so a category used by several spaces is
				// listed once, at its first sighting.
				if (Namespace.TEAM.equals(label.getNamespace()) && !categories.contains(label)) {
					categories.add(label);
				}
			}
		}
		return categories;
	}

	public static String getSpaceKey(AbstractPage page) {
		// Null-safe for both a null page and a page without a space.
		return page == null || page.getSpace() == null ? null : page.getSpace().getKey();
	}

	protected static SpaceManager getSpaceManager() {
		return (SpaceManager) getComponent("spaceManager");
	}

	public static String getSpaceName(String spaceKey) {
		Space space = getSpace(spaceKey);
		return space == null ? null : space.getName();
	}

	public static String getSpaceURL(Space space) {
		return space.getUrlPath();
	}

	/**
	 * The text for the key in the user's language; a key with no text answers itself.
	 */
	public static String getText(String key) {
		return getI18n().getText(key);
	}

	public static String getText(String key, List<?> substitutions) {
		// The list is turned into an array for the I18NBean call.
		return getI18n().getText(key, substitutions.toArray());
	}

	public static String getText(String key, Object[] substitutions) {
		return getI18n().getText(key, substitutions);
	}

	public static String getUrlPath(ContentEntityObject ceo) {
		return ceo.getUrlPath();
	}

	protected static UserAccessor getUserAccessor() {
		return (UserAccessor) getComponent("userAccessor");
	}

	public static boolean hasCreatePermission(AbstractPage container, Class<?> type) {
		// A null container gives false without asking the permission manager.
		return container != null
				&& getPermissionManager().hasCreatePermission(getConfluenceUser(), container, type);
	}

	public static boolean hasLabel(AbstractPage page, String labelName) {
		// Goes through findLabel, so the name matches in any namespace.
		return page != null && findLabel(labelName, page) != null;
	}

	public static boolean isConfluenceAdministrator() {
		return getPermissionManager().isConfluenceAdministrator(getConfluenceUser());
	}

	/**
	 * Compares dotted version numbers part by part: "10.0" is at least "6.15".
	 */
	public static boolean isConfluenceVersionAtLeast(String version) {
		String[] actual = GeneralUtil.getVersionNumber().split("\\.");
		String[] wanted = version.split("\\.");
		// Missing parts count as 0 and the first differing part decides: running "7.4" against a
		// wanted "7.4.1" compares 7=7, 4=4, then 0<1 and gives false.
		for (int i = 0; i < Math.max(actual.length, wanted.length); i++) {
			long actualPart = i < actual.length ? BravelixNumber.parseLong(actual[i]) : 0;
			long wantedPart = i < wanted.length ? BravelixNumber.parseLong(wanted[i]) : 0;
			if (actualPart != wantedPart) {
				return actualPart > wantedPart;
			}
		}
		// Every part is equal, so an equal version counts as at least the wanted one.
		return true;
	}

	/**
	 * True when the current user belongs to any of the groups; anonymous users belong to none.
	 */
	public static boolean isGroupMember(List<String> groups) {
		ConfluenceUser user = getConfluenceUser();
		if (user == null) {
			return false;
		}
		for (String group : groups) {
			// Stops at the first group the user belongs to; an empty list gives false.
			if (getUserAccessor().hasMembership(group, user)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSpace(String spaceKey) {
		return getSpace(spaceKey) != null;
	}

	public static boolean isValidLabelName(String labelName) {
		// A name must be set, at most MAX_LABEL_LENGTH characters and free of white space:
		// "team-a" passes, while "team a" fails here.
		if (!BravelixString.isSet(labelName) || labelName.length() > MAX_LABEL_LENGTH
				|| labelName.matches(".*\\s.*")) {
			return false;
		}
		// Any single listed character rejects the name, so "v1.0" fails on its dot.
		for (char c : INVALID_LABEL_CHARACTERS.toCharArray()) {
			if (labelName.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	public static void publishEvent(Object event) {
		((EventPublisher) getComponent("eventPublisher")).publish(event);
	}

	public static void removeLabel(String labelName, ContentEntityObject ceo) {
		// Removing a label the entity does not carry does nothing.
		Label label = findLabel(labelName, ceo);
		if (label != null) {
			getLabelManager().removeLabel(ceo, label);
		}
	}

	public static void removeLabels(List<String> labelNames, ContentEntityObject ceo) {
		for (String labelName : labelNames) {
			removeLabel(labelName, ceo);
		}
	}

	public static void removeMetaData(AbstractPage page, String key) {
		getContentPropertyManager().removeProperty(page, key);
	}

	public static void removeSpaceLabel(Label label, String spaceKey) {
		// The label is removed from the space's description, where addSpaceLabel puts categories.
		getLabelManager().removeLabel(getSpace(spaceKey).getDescription(), label);
	}

	public static void saveContentProperty(ContentEntityObject ceo, String key, List<String> values) {
		// Stored as JSON array text, which getContentPropertyList reads back.
		getContentPropertyManager().setTextProperty(ceo, key, new JSONArray(values).toString());
	}

	public static boolean spaceHasCategory(String spaceKey, String category) {
		// An exact, case-sensitive match against the space's team-namespace label names.
		return getLabelsForSpace(spaceKey).contains(category);
	}

	public static List<String> spaceKeysWithLabels(List<String> categories, boolean matchAny) {
		List<String> keys = new ArrayList<String>();
		// An empty exclusion list means no space is dropped for its categories.
		for (Space space : spacesWithCategories(categories, new ArrayList<String>(), matchAny)) {
			keys.add(space.getKey());
		}
		return keys;
	}

	/**
	 * Spaces having any (matchAny) or all of the categories, and none of the excluded ones.
	 */
	public static List<Space> spacesWithCategories(List<String> categories, List<String> excluded,
			boolean matchAny) {
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : getSpaceManager().getAllSpaces()) {
			List<String> spaceCategories = getLabelNames(space);
			// With no categories given, matchAny admits no space, while match-all admits every
			// space, since containsAll of an empty list is true.
			boolean included = matchAny
					? categories.stream().anyMatch(spaceCategories::contains)
					: spaceCategories.containsAll(categories);
			// A space carrying any excluded category is dropped even when it matches the wanted
			// ones.
			if (included && excluded.stream().noneMatch(spaceCategories::contains)) {
				spaces.add(space);
			}
		}
		return spaces;
	}
}
