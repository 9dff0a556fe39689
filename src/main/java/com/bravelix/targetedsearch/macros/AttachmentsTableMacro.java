/*
 * Shows a table of the attachments on one page, built on ContentQueryMacro. execute lets the
 * parent run, builds a fresh macro context, picks the query and renders attachments-table.vm after
 * finishInitializing fills the context. The container page defaults to the page holding the macro,
 * and its attachments are passed to the template as JSON. A search runs at once only in preview,
 * and both the template's max and that search are capped at MAX_RESULTS.
 */
package com.bravelix.targetedsearch.macros;

import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixString;
import com.bravelix.targetedsearch.model.AttachmentToResultConverter;

import jakarta.inject.Inject;

import java.util.Map;

public class AttachmentsTableMacro extends ContentQueryMacro
	{
	public final static String TEMPLATE_NAME = "targeted-search/templates/attachments-table.vm";

	protected final static String CONTAINER_PAGE_PARAM = "containerPage";

	protected final static String CONTAINER_PAGE_ID = "containerPageId";

	protected final static String ATTACHMENT_RESULTS = "attachmentResults";

	protected final static int MAX_RESULTS = 50;

	@Inject
	public AttachmentsTableMacro(@ComponentImport CQLSearchService searchService)
		{
		super(searchService);
		}

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
		{
		// Let the superclass run first
		super.execute(parameters, body, conversionContext);

		BravelixMacroContext macroContext = initializeMacroContext(parameters, body, conversionContext);
		// The preview search runs the macro's query, chosen as content-query chooses it.
		String explicitCql = (String) parameters.get(EXPLICIT_CQL_PARAM);
		// The explicit CQL is used when it is set; otherwise the plain CQL parameter is.
		finishInitializing(macroContext, BravelixString.isSet(explicitCql) ? explicitCql : (String) parameters.get(CQL_PARAM));
		return renderTemplate(TEMPLATE_NAME, macroContext);
		}

	@Override
	protected void finishInitializing(BravelixMacroContext macroContext, String query) throws MacroExecutionException
		{
		macroContext.velocityContextAdd("displayTable", true);
		macroContext.velocityContextAdd("max", MAX_RESULTS);
		// Force query after page load
		macroContext.velocityContextAdd("queryAfterPageLoad", true);

		// Calculate the page that we'll pull attachments from
		AbstractPage containerPage = macroContext.pageFromValue(CONTAINER_PAGE_PARAM);
		// A containerPage value that resolves to no page or blog post is an error naming that
		// value; only an absent value falls back to the macro's own page.
		if (macroContext.hasStringValue(CONTAINER_PAGE_PARAM) && (containerPage == null))
			{
			throw new MacroExecutionException("No page or blogpost found for "
					+ macroContext.stringValue(CONTAINER_PAGE_PARAM));
			}
		else if (containerPage == null)
			{
			containerPage = macroContext.getPage();
			}

		macroContext.velocityContextAdd(CONTAINER_PAGE_ID, containerPage.getId());

		// Calculate the attachments
		macroContext.velocityContextAdd(ATTACHMENT_RESULTS,
				AttachmentToResultConverter.toJSONObject(Confluence.getAttachments(containerPage)));

		// Search right away only in preview
		if (macroContext.isPreviewContext())
			{
			// Outside preview no search is fired here; the template receives queryAfterPageLoad
			// set to true instead.
			fireSearch(macroContext, query, MAX_RESULTS);
			}
		}

	/**
	 * Replaces the parent's query check with a no-op, so any cql or explicit cql value is accepted
	 * by this macro.
	 */
	@Override
	protected void validateQuery(String cql, String explicitCql) throws MacroExecutionException
		{
		// Nothing to validate
		}

	}
