/*
 * Collects readable attachments, given by id, into a temporary folder and packs that folder into a
 * zip file in the Confluence temp directory. exportAttachments runs the steps in order:
 * initializeExport clears any earlier zip and folder and recreates the folder, writeAttachment
 * writes each attachment that is found, and finalizeExport zips the folder and removes it. The
 * folder and zip paths are both derived from the export name fixed in the constructor and cached
 * on first use, so every step works on the same files.
 */
package com.bravelix.targetedsearch.model;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.core.util.RandomGenerator;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

public class AttachmentsExporter {

  public static final String ZIP_FILE_EXT = ".zip";

  /**
   * Gives a name such as attachments-abcde143005 for five random characters and a time of
   * 14:30:05; the random part varies names created in the same second.
   */
  protected static final String ZIP_FILE_PATTERN =
      "attachments-{0}{1,time,HHmmss}";

  protected String exportName;
  protected File zipFile;
  protected File exportFolder;
  protected List<String> attachmentIds;

  public List<String> getAttachmentIds() {
    return this.attachmentIds;
  }

  public AttachmentsExporter(List<String> attachmentIds) {
    this.attachmentIds = attachmentIds;
    this.exportName =
        MessageFormat.format(AttachmentsExporter.ZIP_FILE_PATTERN,
            RandomGenerator.randomString(5), new Date());
  }

  public void exportAttachments() throws Exception {
    initializeExport();
    // Ids that find no attachment, or that find one the current user cannot read, are logged as
    // warnings and skipped, so the zip holds only the rest.
    for (String attachmentId : getAttachmentIds()) {
      Attachment attachment =
          Confluence.getAttachmentManager().getAttachment(
              BravelixNumber.parseLong(attachmentId));
      if (attachment == null) {
        BravelixLog
            .logWarning("Couldn't find attachment during export for attachmentId: "
                + attachmentId);
      } else if (!Confluence.canReadAttachment(attachment)) {
        BravelixLog.logWarning("User " + Confluence.getConfluenceUser()
            + " blocked from downloading attachment because they don't have permission to view it: "
            + attachment);
      } else {
        writeAttachment(attachment);
      }
    }
    finalizeExport();
  }

  protected void finalizeExport() throws Exception {
    BravelixZipFile.createZipFile(getExportFolder(), getZipFile());
    BravelixFile.removeFile(getExportFolder());
  }

  protected File getExportFolder() {
    if (this.exportFolder == null) {
      this.exportFolder = BravelixFile.getBravelixFile(getExportName());
    }
    return this.exportFolder;
  }

  public String getExportName() {
    return this.exportName;
  }

  public File getZipFile() {
    if (this.zipFile == null) {
      this.zipFile =
          BravelixFile.getConfluenceTempDirectoryPath(getExportName()
              + ZIP_FILE_EXT);
    }
    return this.zipFile;
  }

  protected void initializeExport() throws IOException {
    BravelixFile.removeFile(getZipFile());
    BravelixFile.removeFile(getExportFolder());
    BravelixFile.ensurePathExists(getExportFolder());
  }

  protected void writeAttachment(Attachment attachment) throws IOException {
    // Canonical paths resolve any .. segments in the file name, so the startsWith test sees where
    // the file would really land; a name that resolves to the folder itself is skipped as well.
    File exportFolder = getExportFolder().getCanonicalFile();
    File outputFile =
        new File(exportFolder, attachment.getFileName()).getCanonicalFile();

    if (!outputFile.toPath().startsWith(exportFolder.toPath())
        || outputFile.equals(exportFolder)) {
      BravelixLog.logWarning("Skipping attachment during export with file name outside export folder: "
          + attachment);
      return;
    }

    // An attachment of a file name already written, from another page, is kept beside it under
    // its id.
    if (outputFile.exists()) {
      // For example, a second report.pdf coming from attachment 42 is written as 42-report.pdf.
      outputFile = new File(exportFolder, attachment.getId() + "-" + outputFile.getName());
    }

    InputStream inputStream =
        Confluence.getAttachmentManager().getAttachmentData(attachment);

    // When there is no data stream, nothing is written for this attachment and the export goes on
    // with the others.
    if (inputStream == null) {
      BravelixLog.logWarning("Couldn't find attachment during export: "
          + attachment);
    } else {
      BravelixFile.writeInputStream(inputStream, outputFile);
    }
  }
}
