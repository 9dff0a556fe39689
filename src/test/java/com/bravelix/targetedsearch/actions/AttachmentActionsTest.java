/*
 * Tests the upload and download-as-zip actions through the host over HTTP. Uploads go as multipart
 * requests through SiteTest.upload and are checked through the host's attachment and page
 * managers. A download takes two requests: download-attachments answers a JSON path to a temporary
 * zip, and that path is then fetched as a user and unpacked into a map of names to contents.
 */
package com.bravelix.targetedsearch.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.targetedsearch.SiteTest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * Upload of files with labels to a page, and download of chosen attachments as one zip.
 */
class AttachmentActionsTest extends SiteTest {

	private static AttachmentManager attachments() {
		return host.bean("attachmentManager");
	}

	private static Page page(String space, String title) {
		return ((PageManager) host.bean("pageManager")).getPage(space, title);
	}

	/**
	 * The id of the page's attachment with that file name, as a decimal string, the form the
	 * actions take.
	 */
	private static String id(String space, String title, String fileName) {
		return Long.toString(attachments().getAttachment(page(space, title), fileName).getId());
	}

	/** A new attachment of the page, with the file name and text. */
	private static Attachment attach(Page page, String fileName, String text) {
		// Builds the attachment in memory and saves it with the text's UTF-8 bytes as its content.
		Attachment attachment = new Attachment();
		attachment.setTitle(fileName);
		attachment.setContainer(page);
		attachments().saveAttachment(attachment, text.getBytes(StandardCharsets.UTF_8));
		return attachment;
	}

	/**
	 * Asks download-attachments for a zip of the ids as the user, and gives the download path.
	 */
	private static String downloadPath(String user, String... ids) throws Exception {
		// Each id becomes its own attachmentIds pair, so the action gets the parameter once per
		// id.
		List<String> parameters = new ArrayList<String>();
		for (String id : ids) {
			parameters.addAll(List.of("attachmentIds", id));
		}
		String json = get(user, ACTIONS + "download-attachments.action", parameters.toArray(new String[0])).body();
		// matches() needs the whole body to be this one-key JSON, with a .zip path under
		// /download/temp/ whose query names the zip content type.
		Matcher path = Pattern.compile("\\{\"downloadPath\":\"(/download/temp/[^\"?]+\\.zip\\?contentType=application/zip)\"}").matcher(json);
		assertTrue(path.matches(), json);
		return path.group(1);
	}

	/**
	 * The files of the zip at the path, fetched as the user: name to content; null when refused.
	 */
	private static Map<String, String> zip(String user, String path) throws Exception {
		// The path already has a query, so the user is joined with &; the body is read as raw
		// bytes because a zip is not text.
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(host.url() + path + "&os_username=" + user)).build(), HttpResponse.BodyHandlers.ofByteArray());
		// Any status other than 200, such as a refusal for another user, gives null.
		if (response.statusCode() != 200) {
			return null;
		}
		Map<String, String> files = new TreeMap<String, String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			// readAllBytes on a ZipInputStream stops at the end of the current entry, so each
			// entry's text is read on its own.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return files;
	}

	@Test
	void uploadStoresEachFileOnThePageWithTheLabels() throws Exception {
		Page page = page("ENG", "Gear Specs");
		// Two files, and two labels separated by a space.
		HttpResponse<String> response = upload("user", ACTIONS + "upload-attachments.action",
				Map.of("pageId", Long.toString(page.getId()), "labels", "emea widgets"),
				Map.of("torque.txt", "Torque table", "teeth.txt", "Teeth counts"));

		// A successful upload redirects to the page view, whose title is encoded with + for the
		// space.
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/display/ENG/Gear+Specs"));
		String view = get("user", "/display/ENG/Gear%20Specs").body();
		for (String file : List.of("torque.txt", "teeth.txt")) {
			Attachment attachment = attachments().getAttachment(page, file);
			// Each file gets both labels in the given order, and the page view lists it as a link.
			assertEquals(List.of(new Label("emea"), new Label("widgets")), attachment.getLabels());
			assertTrue(view.contains(">" + file + "</a></li>"));
		}
		assertEquals("Teeth counts", new String(attachments().getAttachmentData(attachments().getAttachment(page, "teeth.txt"))
				.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void uploadIsRefusedWithoutPermissionOrPageAndNeedsAMultipartRequest() throws Exception {
		String refused = "<li>You do not have sufficient permissions to perform this action.</li>";
		String eng = Long.toString(page("ENG", "Spring Specs").getId());
		Map<String, String> file = Map.of("refused.txt", "x");
		// A request with no user name is refused, and so is the plain user on an HR page; an
		// unknown page id gives Page not found.
		assertTrue(upload("", ACTIONS + "upload-attachments.action", Map.of("pageId", eng), file).body().contains(refused));
		String hr = Long.toString(page("HR", "Salaries").getId());
		assertTrue(upload("user", ACTIONS + "upload-attachments.action", Map.of("pageId", hr), file).body().contains(refused));
		assertTrue(upload("user", ACTIONS + "upload-attachments.action", Map.of("pageId", "999999"), file).body()
				.contains("<li>Page not found.</li>"));
		// No refused upload left an attachment.
		assertNull(attachments().getAttachment(page("ENG", "Spring Specs"), "refused.txt"));
		assertNull(attachments().getAttachment(page("HR", "Salaries"), "refused.txt"));

		// A urlencoded POST is answered with 200 and an empty error list, not with the redirect.
		HttpResponse<String> plain = post("user", ACTIONS + "upload-attachments.action", "pageId", eng, "labels", "emea");
		assertEquals(200, plain.statusCode());
		assertTrue(plain.body().contains("<ul class=\"errors\"></ul>"));
	}

	@Test
	void downloadZipsTheChosenAttachmentsKeepingOnesOfTheSameName() throws Exception {
		// A second diagram.txt on another page collides with Widget Design's.
		Attachment gears = attach(page("ENG", "Gear Specs"), "diagram.txt", "Gear diagram");
		String path = downloadPath("user", id("ENG", "Widget Design", "design-notes.txt"),
				id("ENG", "Widget Design", "diagram.txt"), Long.toString(gears.getId()));

		// The first diagram.txt keeps its name and the colliding one is prefixed with its id and a
		// hyphen: id 42 gives 42-diagram.txt.
		assertEquals(Map.of("design-notes.txt", "Widget design notes", "diagram.txt", "Widget diagram",
				gears.getId() + "-diagram.txt", "Gear diagram"), zip("user", path));
	}

	@Test
	void downloadSkipsUnreadableUnknownAndEscapingFilesAndServesOnlyItsUser() throws Exception {
		// An attachment whose name climbs out of a folder with ../.
		Attachment evil = attach(page("SALES", "Marketing Plan"), "../evil.txt", "evil");

		// Besides one readable file, the ids name an HR file the user cannot read, an unknown id,
		// a non-number and the ../ attachment; each of these is left out of the zip.
		String path = downloadPath("user", id("SALES", "Marketing Plan", "plan.txt"), id("HR", "Salaries", "salaries.txt"),
				"999999", "no-number", Long.toString(evil.getId()));
		assertEquals(Map.of("plan.txt", "Campaign plan"), zip("user", path));
		// Nothing named evil.txt exists where BravelixFile.getBravelixFile looks, so the ../ name
		// was not followed there.
		assertFalse(BravelixFile.getBravelixFile("evil.txt").exists());
		// Another user gets no zip from this path, while an admin can download the HR file.
		assertNull(zip("editor", path));
		assertEquals(Map.of("salaries.txt", "Confidential"), zip("admin", downloadPath("admin", id("HR", "Salaries", "salaries.txt"))));
	}
}
