/*
 * Handles the stop-list HTTP API for the customer that owns the authenticated web user: check
 * numbers, list (paged or whole), delete numbers, clear, and import. Each handler parses the
 * request body with ApiStopListParser, calls the DAO with webUser.getCustomerId() so a customer
 * only touches its own entries, and writes a JSON body to the response. Legacy and current
 * handlers differ only in which parser they use or in the shape of the JSON they write. Every
 * handler sets the content type before it writes to the output stream.
 */
package upm.smsplatform.mobius.api.handlers;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.ApiStopList;
import upm.smsplatform.mobius.api.ApiStopListItem;
import upm.smsplatform.mobius.api.serialization.ApiStopListParser;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.StopListItem;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.servlet.ApiServlet;

public class StopListApiHandler
{
	public static final String LEGACY_STOP_LIST_API_URI = "/api/v1/stop-list";
	public static final String LEGACY_STOP_LIST_DELETE_API_URI = "/api/v1/stop-list/delete";
	public static final String LEGACY_STOP_LIST_CLEAR_API_URI = "/api/v1/stop-list/clear";
	public static final String LEGACY_STOP_LIST_IMPORT_API_URI = "/api/v1/stop-list/import";
	public static final String STOP_LIST_API_URI = "/api/v1/stoplist";
	public static final String STOP_LIST_API_GET_URI = "/api/v1/stoplist/get";
	public static final String STOP_LIST_DELETE_API_URI = "/api/v1/stoplist/delete";
	public static final String STOP_LIST_CLEAR_API_URI = "/api/v1/stoplist/clear";
	public static final String STOP_LIST_IMPORT_API_URI = "/api/v1/stoplist/import";

	/**
	 * Shared DAO for every handler; all stop-list reads and writes go through it, scoped by
	 * customer id.
	 */
	private final MobiusDAO dao;


	public StopListApiHandler(MobiusDAO dao)
	{
		this.dao = dao;
	}


	/**
	 * Looks up only the numbers named in the JSON body and returns the entries found among them,
	 * in the "stop_list" list shape.
	 */
	public void processCheckStopList(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException
	{
		List<String> phoneNumbers = ApiStopListParser.parseCheckStopListJson(req);
		List<StopListItem> stopList = dao.getStopList(webUser.getCustomerId(), phoneNumbers);

		LinkedList<ApiStopListItem> result = new LinkedList<>();
		// Copies each DAO entity field by field into an API item, so the response shows only these
		// eight fields.
		stopList.forEach(i -> result.add(new ApiStopListItem(i.getStopListId(), i.getStopLogId(), i.getStopLogTs(), i.getCustomerId(), i.getCountryId(), i.getPhoneNumber(), i.getCountryIsoCode(), i.getUserComment())));

		// A null total is passed because this response covers only the requested numbers, not the
		// customer's whole list.
		String stopListJson = ApiServlet.serializeJsonObjectsToList("stop_list", result.stream().map(ApiStopListItem::toJson).collect(Collectors.toList()), null);
		resp.setContentType("application/json");
		resp.getOutputStream().write(stopListJson.getBytes());
	}


	/**
	 * Same as processStopListDelete except for the parser, which reads the numbers in the legacy
	 * request format.
	 */
	public void processStopListDeleteLegacy(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException
	{
		List<String> deleteNumbers = ApiStopListParser.parseDeleteStopList(req);
		// The count from the DAO goes straight into the "deleted" field, so numbers that were not
		// on the list are not counted.
		int numberOfDeleted = dao.deleteFromStopList(webUser.getCustomerId(), deleteNumbers);

		resp.setContentType("application/json");
		resp.getOutputStream().write(String.format("{\"success\": true, \"deleted\": %d}", numberOfDeleted).getBytes());
	}


	/**
	 * Legacy import: parseStopList can reject the body with ApiRequestValidationException, and the
	 * DAO's legacy insert can throw SQLException; either one leaves the response unwritten.
	 */
	public void processStopListImportLegacy(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException, ApiRequestValidationException, SQLException
	{
		ApiStopList stopList = ApiStopListParser.parseStopList(req);
		dao.insertStopListLegacy(webUser.getCustomerId(), stopList);

		resp.setContentType("application/json");
		resp.getOutputStream().write("{\"success\": true}".getBytes());
	}


	public void processStopListDelete(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException
	{
		List<String> deleteNumbers = ApiStopListParser.parseDeleteStopListJson(req);
		int numberOfDeleted = dao.deleteFromStopList(webUser.getCustomerId(), deleteNumbers);

		resp.setContentType("application/json");
		resp.getOutputStream().write(String.format("{\"success\": true, \"deleted\": %d}", numberOfDeleted).getBytes());
	}


	/**
	 * Removes all entries for the customer; the request body is not read.
	 */
	public void processStopListClear(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException
	{
		dao.clearStopList(webUser.getCustomerId());

		resp.setContentType("application/json");
		resp.getOutputStream().write("{\"success\": true}".getBytes());
	}


	/**
	 * Parses the body as JSON and inserts the entries; a SQLException from the DAO propagates and
	 * no success body is written.
	 */
	public void processStopListImport(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException, SQLException
	{
		ApiStopList stopList = ApiStopListParser.parseStopListFormJson(req);
		dao.insertStopList(webUser.getCustomerId(), stopList);

		resp.setContentType("application/json");
		resp.getOutputStream().write("{\"success\": true}".getBytes());
	}


	/**
	 * Returns the customer's whole list in the legacy {"data", "size"} shape, with no paging.
	 */
	public void processGetStopListLegacy(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException
	{
		// Null limit and offset ask the DAO for the list without paging.
		List<StopListItem> stopList = dao.getStopList(webUser.getCustomerId(), null, null);
		LinkedList<ApiStopListItem> result = new LinkedList<>();
		stopList.forEach(i -> result.add(new ApiStopListItem(i.getStopListId(), i.getStopLogId(), i.getStopLogTs(), i.getCustomerId(), i.getCountryId(), i.getPhoneNumber(), i.getCountryIsoCode(), i.getUserComment())));

		String stopListJson = serializeStopListLegacy(result);
		resp.setContentType("application/json");
		resp.getOutputStream().write(stopListJson.getBytes());
	}


	public void processGetStopList(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws ServletException, IOException
	{
		// Limit and offset stay null unless a "page" parameter is given; page_size alone only
		// changes the size used if a page is named.
		Integer limit = null;
		Integer offset = null;
		Integer pageSize = 50;

		String pageSizeStr = req.getParameter("page_size");
		if (pageSizeStr != null)
		{
			pageSize = Integer.parseInt(pageSizeStr);
		}

		String pageNumberStr = req.getParameter("page");
		if (pageNumberStr != null)
		{
			int pageNumber = Integer.parseInt(pageNumberStr);
			limit = pageSize;
			// Pages start at 1, e.g. page_size=20 and page=3 give limit 20 and offset 40.
			offset = pageSize * (pageNumber - 1);
		}

		LinkedList<ApiStopListItem> result = new LinkedList<>();
		// Page 0 or a negative page gives a negative offset, so the DAO is skipped and the list is
		// empty; the total is still returned.
		if ((offset == null) || (offset >= 0))
		{
			List<StopListItem> stopList = dao.getStopList(webUser.getCustomerId(), limit, offset);
			stopList.forEach(i -> result.add(new ApiStopListItem(i.getStopListId(), i.getStopLogId(), i.getStopLogTs(), i.getCustomerId(), i.getCountryId(), i.getPhoneNumber(), i.getCountryIsoCode(), i.getUserComment())));
		}

		// The total is the customer's full count, independent of the page, so a client can work
		// out how many pages there are.
		long total = dao.getStopListCount(webUser.getCustomerId());

		String stopListJson = ApiServlet.serializeJsonObjectsToList("stop_list", result.stream().map(ApiStopListItem::toJson).collect(Collectors.toList()), total);
		resp.setContentType("application/json");
		resp.getOutputStream().write(stopListJson.getBytes());
	}

	private static final String STOP_LIST_JSON_LEGACY_FORMAT = "{\"data\": [%s], \"size\": %d}";

	/**
	 * Builds the legacy body by hand, e.g. two items a and b give {"data": [a,b], "size": 2}, and
	 * an empty list gives {"data": [], "size": 0}.
	 */
	private String serializeStopListLegacy(List<ApiStopListItem> stopListItems)
	{
		StringBuilder itemsStr = new StringBuilder();

		boolean first = true;
		for (ApiStopListItem item : stopListItems)
		{
			// A comma goes before every item but the first, so the array has no leading or
			// trailing comma.
			if (!first)
			{
				itemsStr.append(',');
			}
			else
			{
				first = false;
			}
			itemsStr.append(item.toJsonLegacy());
		}

		return String.format(STOP_LIST_JSON_LEGACY_FORMAT, itemsStr.toString(), stopListItems.size());
	}
}
