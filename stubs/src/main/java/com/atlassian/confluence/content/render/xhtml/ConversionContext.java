/* Stand-in for the host's rendering context: the content being rendered and the output type. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;

/**
 * Confluence's ConversionContext is an interface; this stub is a class built from an entity.
 */
public class ConversionContext {

	public static final String DISPLAY = "display";
	public static final String PREVIEW = "preview";

	private final ContentEntityObject entity;
	private final String outputType;

	public ConversionContext(ContentEntityObject entity) {
		this(entity, DISPLAY);
	}

	public ConversionContext(ContentEntityObject entity, String outputType) {
		this.entity = entity;
		this.outputType = outputType;
	}

	public ContentEntityObject getEntity() {
		return entity;
	}

	public String getOutputType() {
		return outputType;
	}

	public String getSpaceKey() {
		return entity instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) entity).getSpace().getKey() : null;
	}
}
