package upm.smsplatform.mobius.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents an Object stored in a File Storage Service.
 * Holds an identity ({@link #id}) and the storage identifier ({@link #fsId}).
 * Stores some metadata about the related file :
 * <ul>
 *     <li> Content Type </li>
 *     <li> Size </li>
 *     <li> Creation Timestamp </li>
 * </ul>
 */
public class StoredObject {

	/**
	 * Every field is final, so an instance cannot change after it is built.
	 */
	private final String id;
	private final String fsId;
	private final String fileName;
	private final String contentType;
	private final int size;
	private final Instant createTs;
	private final int customerId;

	/**
	 * Builder for existing stored objects.
	 * @param id the identity of the object
	 * @param fileName Name of the file.
	 */
	public StoredObject(String id, String fsId, String fileName, String contentType, int size, Instant createTs, int customerId) {
		// Keeps the given id as it is, so an object loaded again keeps its identity. New objects
		// use the other constructor.
		this.id = id;
		this.fsId = fsId;
		this.fileName = fileName;
		this.contentType = contentType;
		this.size = size;
		this.createTs = createTs;
		this.customerId = customerId;
	}

	/**
	 * Used to create new objects, assigns a random UUID as ID
	 *
	 * @param fileName    name of the file.
	 * @param contentType content type of the file.
	 * @param size        size of the file.
	 * @param createTs    creation timestamp of the file.
	 */
	public StoredObject(String fsId, String fileName, String contentType, int size, Instant createTs, int customerId) {
		// Draws a fresh random UUID on each call, so two objects built from the same file get
		// different ids.
		this.id = UUID.randomUUID().toString();
		this.fsId = fsId;
		this.fileName = fileName;
		this.contentType = contentType;
		this.size = size;
		this.createTs = createTs;
		this.customerId = customerId;
	}

	public String getId() {
		return id;
	}

	/**
	 * Identifier of the file inside the storage.
	 * @return the storage identifier for that file
	 */
	public String getFsId() { return fsId; }


	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public int getSize() {
		return size;
	}

	public Instant getCreateTs() {
		return createTs;
	}

	public int getCustomerId() {
		return customerId;
	}

	/**
	 * Builds the json representation of this object
	 *
	 * @return Object Node representing json object of this
	 */
	public ObjectNode toJson() {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode rootNode = factory.objectNode();
		// Only id, file name, content type, size and timestamp are written. fsId and customerId
		// never appear in the JSON.
		rootNode.put("id", id);
		rootNode.put("file_name", fileName);
		rootNode.put("content_type", contentType);
		rootNode.put("size", size);
		// createTs must be non-null here, or this call throws NullPointerException. Instant prints
		// as ISO-8601 text in UTC.
		rootNode.put("create_ts", createTs.toString());
		return rootNode;
	}

	/**
	 * Builds the json string representation of this object
	 *
	 * @return string representing json object of this
	 */
	public String toJsonStr() {
		try {
			// Creates a new ObjectMapper on every call.
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode rootNode = toJson();

			// The pretty printer spreads the output over several lines. A JsonProcessingException
			// is rethrown unchecked, so callers need no try block.
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
		} catch (JsonProcessingException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String toString() {
		return "StoredObject{" +
				"id='" + id + '\'' +
				", fsId='" + fsId + '\'' +
				", fileName='" + fileName + '\'' +
				", contentType='" + contentType + '\'' +
				", size=" + size +
				", createTs=" + createTs +
				", customerId=" + customerId +
				'}';
	}
}
