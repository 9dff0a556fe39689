/*
 * Part of the stand-in host: loads the seed data (users and groups, global settings, spaces with
 * categories and administrators, a tree of pages and blog posts with labels, bodies and
 * attachments) from stubs/src/main/resources/standin/seed.json, or from the file given at start.
 */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Seed {

	private static final long DAY = 24L * 60 * 60 * 1000;

	static void load(Host host, String seedFile) throws IOException {
		String json;
		if (seedFile != null) {
			json = Files.readString(Path.of(seedFile));
		} else {
			try (InputStream in = Seed.class.getResourceAsStream("/standin/seed.json")) {
				json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		JSONObject seed = new JSONObject(json);

		// Settings first: creating a space makes the plug-in reload its taxonomy from them.
		BandanaManager bandanaManager = host.bean("bandanaManager");
		JSONObject settings = seed.optJSONObject("settings", new JSONObject());
		for (String key : settings.keySet()) {
			bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, settings.get(key).toString());
		}
		UserAccessor userAccessor = host.bean("userAccessor");
		for (JSONObject user : objects(seed.optJSONArray("users"))) {
			userAccessor.addUser(new ConfluenceUser(user.getString("name")),
					new HashSet<String>(strings(user.optJSONArray("groups"))));
		}
		SpaceManager spaceManager = host.bean("spaceManager");
		for (JSONObject data : objects(seed.optJSONArray("spaces"))) {
			Space space = new Space(data.getString("key"), data.getString("name"));
			for (String category : strings(data.optJSONArray("categories"))) {
				space.getDescription().getLabels().add(new Label(category, Namespace.TEAM));
			}
			space.getAdministrators().addAll(strings(data.optJSONArray("administrators")));
			space.getViewGroups().addAll(strings(data.optJSONArray("viewGroups")));
			spaceManager.createSpace(space);
			for (JSONObject content : objects(data.optJSONArray("content"))) {
				addContent(host, space, null, content);
			}
		}
	}

	/**
	 * A page (with its "children") or, with "type": "blogpost", a blog post.
	 */
	private static void addContent(Host host, Space space, Page parent, JSONObject data) {
		AbstractPage content = "blogpost".equals(data.optString("type")) ? new BlogPost() : new Page();
		content.setSpace(space);
		content.setTitle(data.getString("title"));
		content.setBodyAsString(data.optString("body"));
		if (content instanceof Page) {
			((Page) content).setParent(parent);
		}
		describe(content, data);
		ContentEntityManager contentEntityManager = host.bean("contentEntityManager");
		contentEntityManager.saveContentEntity(content);
		AttachmentManager attachmentManager = host.bean("attachmentManager");
		for (JSONObject file : objects(data.optJSONArray("attachments"))) {
			Attachment attachment = new Attachment();
			attachment.setTitle(file.getString("fileName"));
			attachment.setContainer(content);
			attachment.setMediaType(file.optString("mediaType", "text/plain"));
			describe(attachment, file);
			attachmentManager.saveAttachment(attachment, file.optString("text").getBytes(StandardCharsets.UTF_8));
		}
		for (JSONObject child : objects(data.optJSONArray("children"))) {
			addContent(host, space, (Page) content, child);
		}
	}

	/**
	 * Creator, labels, and the dates as days before now ("createdDaysAgo", "modifiedDaysAgo").
	 */
	private static void describe(ContentEntityObject content, JSONObject data) {
		content.setCreatorName(data.optString("creator", null));
		long now = System.currentTimeMillis();
		content.setCreationDate(new Date(now - data.optLong("createdDaysAgo", 30) * DAY));
		content.setLastModificationDate(new Date(now - data.optLong("modifiedDaysAgo", 0) * DAY));
		for (String label : strings(data.optJSONArray("labels"))) {
			content.getLabels().add(new Label(label));
		}
	}

	private static Iterable<JSONObject> objects(JSONArray array) {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}

	private static List<String> strings(JSONArray array) {
		List<String> strings = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			strings.add(array.getString(i));
		}
		return strings;
	}
}
