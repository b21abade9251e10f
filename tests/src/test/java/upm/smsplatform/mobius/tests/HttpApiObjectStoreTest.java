/*
 * Calls the HTTP API's image and object endpoints with a customer's token and checks the results
 * against files in storeFolder. An image's id is the hex MD5 of its bytes, and the same value
 * names the file written to storeFolder. For stored objects the test writes the file, its
 * .info.json and the stored_object row itself. It then lists, reads the info, downloads and
 * deletes, and checks that both lookups give 404 afterwards.
 */
package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

/**
 * The HTTP API's images and stored objects, with their files in the attachment store folder.
 */
class HttpApiObjectStoreTest extends MobiusTestBase {

    @Test
    void imageIsUploadedToTheStoreListedAndDeleted() throws Exception {
        Customer customer = createWebCustomer("100");
        // Including the customer id gives different bytes, and so a different MD5 id, for each new
        // customer.
        byte[] image = ("jpeg " + customer.customerId()).getBytes(StandardCharsets.UTF_8);
        String md5 = DigestUtils.md5DigestAsHex(image);

        HttpResponse<String> upload = apiMultipart(customer, "/api/v1/image", "name", "logo.jpg", "image", image);

        assertThat(upload.statusCode()).as(upload.body()).isEqualTo(200);
        JsonNode uploaded = mapper.readTree(upload.body());
        assertThat(uploaded.get("id").asText()).isEqualTo(md5);
        assertThat(uploaded.get("name").asText()).isEqualTo("logo.jpg");
        // The file is named by the hex MD5 alone, with no extension.
        assertThat(Files.readAllBytes(storeFolder.resolve(md5))).isEqualTo(image);
        JsonNode list = mapper.readTree(api(customer, "GET", "/api/v1/image/list", null, null).body());
        assertThat(list.findValuesAsText("id")).containsExactly(md5);

        // Delete is a POST with the id in the path; a second delete of the same id gives 404.
        HttpResponse<String> delete = api(customer, "POST", "/api/v1/image/delete/" + md5, null, null);

        assertThat(delete.statusCode()).isEqualTo(200);
        assertThat(mapper.readTree(api(customer, "GET", "/api/v1/image/list", null, null).body())).isEmpty();
        assertThat(api(customer, "POST", "/api/v1/image/delete/" + md5, null, null).statusCode()).isEqualTo(404);
        // A raw body sent with no content type is refused with 400.
        HttpResponse<String> withoutContentType = api(customer, "POST", "/api/v1/image", null, "jpeg");
        assertThat(withoutContentType.statusCode()).isEqualTo(400);
        assertThat(withoutContentType.body()).contains("Incorrect content type");
    }

    @Test
    void storedObjectIsListedDescribedDownloadedAndDeleted() throws Exception {
        Customer customer = createWebCustomer("100");
        // As the incoming path stores an attachment: the file and its info under the attachment
        // id in the store folder, and a stored_object row of its own id naming that file.
        String fsId = "mms-" + customer.customerId();
        byte[] content = "picture bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(storeFolder.resolve(fsId), content);
        Files.writeString(storeFolder.resolve(fsId + ".info.json"),
                "{\"content_id\": \"photo.png\", \"content_type\": \"image/png\", \"size\": " + content.length + "}");
        // The API addresses the object by this id, which differs from the file's fsId.
        String id = UUID.randomUUID().toString();
        execute("insert into stored_object (id, fs_id, file_name, content_type, \"size\", customer_id) values (?, ?, 'photo.png', 'image/png', ?, ?)",
                id, fsId, content.length, customer.customerId());

        JsonNode list = mapper.readTree(api(customer, "GET", "/api/v1/object/list?page=1&page_size=10", null, null).body());
        JsonNode info = mapper.readTree(api(customer, "GET", "/api/v1/object/info/" + id, null, null).body());
        // Sent through the raw client with a byte handler so the binary body is compared exactly;
        // api returns string bodies.
        HttpResponse<byte[]> download = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/object/" + id))
                .header("Authorization", "Bearer " + customer.apiToken()).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        HttpResponse<String> delete = api(customer, "POST", "/api/v1/object/delete/" + id, null, null);

        assertThat(list.get("total").asLong()).isEqualTo(1);
        assertThat(list.get("objects").findValuesAsText("id")).containsExactly(id);
        assertThat(info.get("file_name").asText()).isEqualTo("photo.png");
        assertThat(info.get("content_type").asText()).isEqualTo("image/png");
        assertThat(info.get("size").asInt()).isEqualTo(content.length);
        assertThat(download.statusCode()).isEqualTo(200);
        assertThat(download.body()).isEqualTo(content);
        assertThat(download.headers().firstValue("Content-Type")).hasValue("image/png");
        // The file name comes back as an attachment disposition, quoted.
        assertThat(download.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"photo.png\"");
        assertThat(delete.statusCode()).isEqualTo(200);
        // After the delete, both the info and the download give 404.
        assertThat(api(customer, "GET", "/api/v1/object/info/" + id, null, null).statusCode()).isEqualTo(404);
        assertThat(api(customer, "GET", "/api/v1/object/" + id, null, null).statusCode()).isEqualTo(404);
    }
}
