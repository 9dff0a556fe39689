/*
 * Stand-in for the host's CQL search: the query is evaluated (standin.Cql) over every page, blog
 * post and attachment the current user may view, with what the index holds of each.
 */
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Cql;

public class CQLSearchService {

	private final ContentEntityManager contentEntityManager;
	private final ConfluenceIndexer confluenceIndexer;
	private final PermissionManager permissionManager;
	private final Map<String, Object> fieldHandlers = new ConcurrentHashMap<String, Object>();

	public CQLSearchService(ContentEntityManager contentEntityManager, ConfluenceIndexer confluenceIndexer,
			PermissionManager permissionManager) {
		this.contentEntityManager = contentEntityManager;
		this.confluenceIndexer = confluenceIndexer;
		this.permissionManager = permissionManager;
	}

	/**
	 * A plug-in's handler of a CQL field, as its cql-query-field module registers it.
	 */
	public void addFieldHandler(String fieldName, Object handler) {
		fieldHandlers.put(fieldName, handler);
	}

	/**
	 * The search context is ignored here and in searchContent, whereas the host resolves CQL
	 * functions such as currentSpace() against it.
	 */
	public int countContent(String cql, SearchContext context) {
		return find(cql).size();
	}

	private List<ContentEntityObject> find(String cql) {
		Cql query = Cql.parse(cql, fieldHandlers);
		List<ContentEntityObject> found = new ArrayList<ContentEntityObject>();
		for (ContentEntityObject entity : contentEntityManager.getAll()) {
			if ((entity instanceof AbstractPage || entity instanceof Attachment)
					&& permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, entity)
					&& query.matches(entity, confluenceIndexer.getDocument(entity.getId()))) {
				found.add(entity);
			}
		}
		found.sort(query.order());
		return found;
	}

	/**
	 * Expansions are ignored and each Content carries only its id, whereas the host fills in the
	 * properties that the expansions request.
	 */
	public PageResponse<Content> searchContent(String cql, SearchContext context, SimplePageRequest request,
			Expansion... expansions) {
		List<ContentEntityObject> found = find(cql);
		List<Content> page = new ArrayList<Content>();
		int end = Math.min(found.size(), request.getStart() + request.getLimit());
		for (int i = Math.max(0, request.getStart()); i < end; i++) {
			page.add(new Content(found.get(i).getContentId()));
		}
		return new PageResponse<Content>(page, end < found.size());
	}
}
