/*
 * Serves a customer's stored files through two groups of endpoints, one for images (attachments
 * keyed by MD5) and one for general stored objects. Both keep metadata in the DAO and the content
 * in the configured attachment store folder, where each file is named by an ID (the MD5 for
 * images, the fs ID for objects). On upload the info is inserted first, and the file is written
 * only when the info comes back without a creation time. Info, download and delete calls take the
 * ID from the URL after their prefix, strip slashes, and answer 404 when the DAO finds nothing for
 * the customer.
 */
package upm.smsplatform.mobius.api.handlers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.ApiImage;
import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.serialization.ApiImageParser;
import upm.smsplatform.mobius.api.serialization.ImageInfoListToJsonConverter;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.AttachmentInfo;
import upm.smsplatform.mobius.entities.StoredObject;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.servlet.ApiServlet;

public class ObjectStoreApiHandler {

    public static final String IMAGE_STORE_API_URI = "/api/v1/image";
    public static final String IMAGE_STORE_LIST_API_URI = "/api/v1/image/list";
    public static final String IMAGE_STORE_DELETE_API_URI = "/api/v1/image/delete/";

    public static final String OBJ_STORE_API_URI = "/api/v1/object";
    public static final String OBJ_STORE_INFO_API_URI = "/api/v1/object/info/";
    /**
     * This prefix also begins the info, list and delete paths; processGetObject treats whatever
     * follows it as the object ID.
     */
    public static final String OBJ_STORE_DOWNLOAD_API_URI = "/api/v1/object/";
    public static final String OBJ_STORE_LIST_API_URI = "/api/v1/object/list";
    public static final String OBJ_STORE_DELETE_API_URI = "/api/v1/object/delete/";


    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private final MobiusDAO dao;
    private final Configuration configuration;

    public ObjectStoreApiHandler(MobiusDAO dao, Configuration configuration) {
        this.dao = dao;
        this.configuration = configuration;
    }

    public void processGetImageList(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {

        // Only attachment info for the caller's customer ID is requested.
        List<AttachmentInfo> imageInfoList = dao.getAttachmentInfoList(webUser.getCustomerId());

        resp.setContentType("application/json");
        resp.getOutputStream().write(ImageInfoListToJsonConverter.toJsonString(imageInfoList).getBytes());
    }

    // Removes only the stored info; the image file stays on the fs
    public void processDeleteImage(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        // Slashes are stripped from both ends, so "/api/v1/image/delete/abc/" gives "abc".
        String imageId = StringUtils.strip(uri.substring(IMAGE_STORE_DELETE_API_URI.length()), "/");

        // True means a record was removed for this customer; false is answered with a 404.
        if(dao.deleteAttachmentInfo(webUser.getCustomerId(), imageId)) {
            resp.setContentType("application/json");
            resp.getOutputStream().write("{\"success\": true}".getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No image found with ID: %s", imageId));
        }
    }

    public void processGetObjectInfo(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        // Same ID extraction as delete: "/api/v1/object/info/x1/" gives "x1".
        String objectId = StringUtils.strip(uri.substring(OBJ_STORE_INFO_API_URI.length()), "/");

        Optional<StoredObject> objectInfo = dao.getStoredObjectInfo(webUser.getCustomerId(), objectId);
        if (objectInfo.isPresent()) {
            resp.setContentType("application/json");
            resp.getOutputStream().write(objectInfo.get().toJsonStr().getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No object found with ID: %s", objectId));
        }
    }

    public void processGetObject(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        String objectId = StringUtils.strip(uri.substring(OBJ_STORE_DOWNLOAD_API_URI.length()), "/");

        Optional<StoredObject> object = dao.getStoredObjectInfo(webUser.getCustomerId(), objectId);
        if (object.isPresent()) {
            StoredObject objectInfo = object.get();

            // The file on disk is named by the stored fs ID, not by the ID in the request.
            String path = String.format("%s/%s", configuration.getAttachmentStoreFolder(), objectInfo.getFsId());
            try (FileInputStream file = new FileInputStream(path)) {
                resp.setContentType(objectInfo.getContentType());
                // Type, length and download file name come from the stored metadata, not from the
                // file itself.
                resp.setContentLength(objectInfo.getSize());
                resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", objectInfo.getFileName()));
                // Copies the whole file to the response; try-with-resources closes the file even
                // if the copy fails.
                file.transferTo(resp.getOutputStream());
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No object found with ID: %s", objectId));
        }
    }

    public void processGetObjectList(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {
        Integer limit = null;
        Integer offset = null;
        // The page size of 50 applies only when a page number is given; non-numeric parameters
        // throw NumberFormatException, which is not caught here.
        Integer pageSize = 50;

        String pageSizeStr = req.getParameter("page_size");
        if (pageSizeStr != null) {
            pageSize = Integer.parseInt(pageSizeStr);
        }

        String pageNumberStr = req.getParameter("page");
        // Pages count from 1: page=3 with page_size=20 gives limit 20 and offset 40. Without a
        // page, limit and offset stay null and are passed to the DAO as such.
        if (pageNumberStr != null) {
            int pageNumber = Integer.parseInt(pageNumberStr);
            limit = pageSize;
            offset = pageSize * (pageNumber - 1);
        }

        LinkedList<StoredObject> result = new LinkedList<>();

        // A negative offset, such as from page=0, skips the query and returns an empty list, while
        // the total is still counted.
        if(offset == null || offset >= 0) {
            List<StoredObject> storedObjects = dao.getStoredObjectInfoList(webUser.getCustomerId(), limit, offset);
            result.addAll(storedObjects);
        }

        // The total counts all of the customer's objects, whatever page was asked for.
        long total = dao.getStoredObjectInfoListCount(webUser.getCustomerId());

        // The page goes under the key "objects" together with the total, so a client can work out
        // how many pages there are.
        String storedObjectsInfoJson = ApiServlet.serializeJsonObjectsToList("objects", result.stream().map(StoredObject::toJson)
                .collect(Collectors.toList()), total);

        resp.setContentType("application/json");
        resp.getOutputStream().write(storedObjectsInfoJson.getBytes());
    }

    public void processDeleteObject(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        String objectId = StringUtils.strip(uri.substring(OBJ_STORE_DELETE_API_URI.length()), "/");

        if(dao.deleteStoredObjectInfo(webUser.getCustomerId(), objectId)) {
            resp.setContentType("application/json");
            resp.getOutputStream().write("{\"success\": true}".getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No object found with ID: %s", objectId));
        }
    }

    public void processUploadImage(HttpServletRequest req, HttpServletResponse resp, WebUser webUser)
            throws IOException, ApiRequestValidationException {

        ApiImage image = ApiImageParser.parseApiImage(req);

        // Built from the image's MD5, the customer ID and the name; the remaining two arguments
        // are passed as null.
        AttachmentInfo imageInfo = new AttachmentInfo(image.getMd5(), webUser.getCustomerId(), image.getName(), null, null);
        try {
            // The DAO returns the info to use from here on; an SQLException becomes a 400 carrying
            // its message.
            imageInfo = dao.insertAttachmentInfo(imageInfo);
        } catch (SQLException ex) {
            logger.warn("Cannot save image info.", ex);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
        }

        // A null creation time is treated as a new image. The time is set here only so the
        // response can show it, and only then is the file written.
        if (imageInfo.getCreated() == null) {
            imageInfo.setCreated(Instant.now());
            // New image: save it to fs
            saveImageToDisk(image.getMd5(), image.getData());
        }

        resp.setContentType("application/json");
        // The response uses the info as the DAO returned it, whether or not the image was new.
        resp.getOutputStream().write(ImageInfoListToJsonConverter.toJsonString(imageInfo).getBytes());
    }

    /**
     * Delegates to the static form using this handler's configuration.
     */
    private void saveImageToDisk(String id, byte[] data) throws IOException {
        saveImageToDisk(configuration, id, data);
    }

    /**
     * Static so other code can write to the store with only a Configuration. FileOutputStream
     * truncates an existing file with the same name, so the same ID overwrites it.
     */
    public static void saveImageToDisk(Configuration configuration, String id, byte[] data) throws IOException {
        String fileName = configuration.getAttachmentStoreFolder() + "/" + id;
        try (FileOutputStream file = new FileOutputStream(fileName)) {
            file.write(data);
        }
    }
}
