/*
 * Renders the upload attachment button inline. When an image name is given, it is split into a
 * button name and an extension. The template also receives whether the user may create attachments
 * on the page, a unique element id, and the configured labels after conversion to label form,
 * joined into one string.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.List;
import java.util.Map;

/**
 * This class supports the upload attachment button macro.
 */
public class UploadAttachmentButtonMacro extends AbstractFacetAwareMacro {
	protected static final String APPLY_LABELS_KEY = "labels";

	public static final String TEMPLATE_NAME = "targeted-search/templates/upload-attachment-button.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body,
				conversionContext);

		// Division for image name, extension
		String imageName = macroContext.stringValue("image-name");
		if (BravelixString.isSet(imageName)) {
			// For example, "upload.gif" gives buttonName "upload" and ext "gif". A name that
			// yields no extension gets "png".
			String ext = BravelixFile.fileExtension(imageName);
			macroContext.velocityContextAdd("buttonName", BravelixFile.nameWithoutExtension(imageName));
			macroContext.velocityContextAdd("ext", BravelixString.isSet(ext) ? ext : "png");
			// png is default if extension is missing
		}

		macroContext.velocityContextAdd("hasPermission",
				Confluence.hasCreatePermission(macroContext.getPage(), Attachment.class));
		// The prefix marks the generated id as belonging to this button.
		macroContext.velocityContextAdd("uniqueId", localSafeId("upload-attachment-button-"));

		List<String> labels = macroContext.commaSeparatedListValue(APPLY_LABELS_KEY);
		// The false flag is passed through to convertUserInputToLabels. The result is joined with
		// BravelixList's default join.
		BravelixList labelsList = new BravelixList(convertUserInputToLabels(labels, false));
		macroContext.velocityContextAdd(APPLY_LABELS_KEY, labelsList.join());

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
