/*
 * Exercises the HTTP API's phonebook, folder, contact and stop list endpoints. Helpers insert
 * phonebooks directly, name a phonebook's contact partition tables and test whether a table exists
 * in the mobius schema. Contacts are stored in per-phonebook partitions whose table names and
 * contact ids derive from the phonebook id, and several tests inspect those tables directly. The
 * final test shows that a second customer gets 404 on each read and write of the first customer's
 * phonebook and changes nothing.
 */
package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The HTTP API's phonebooks, folders, contacts and stop list, each customer seeing only its own.
 */
class HttpApiPhonebookTest extends MobiusTestBase {

    /**
     * Inserted with no folder, so the phonebook appears in the folderless list.
     */
    static int createPhonebook(Customer customer, String name) {
        return ((Number) queryValue("insert into phone_book (customer_id, country_id, phone_book_name) values (?, ?, ?) returning phone_book_id",
                customer.customerId(), COUNTRY_ID, name)).intValue();
    }

    /**
     * Table name from phonebook id times 1000 plus the block, padded to seven digits: phonebook
     * 42, block 1 gives contact_0042001.
     */
    static String contactPartition(int phonebookId, int block) {
        return String.format("contact_%07d", phonebookId * 1000 + block);
    }

    /**
     * to_regclass yields null for a missing table instead of raising, so null means the table is
     * absent.
     */
    static boolean tableExists(String name) {
        return queryValue("select to_regclass('mobius.' || ?)::text", name) != null;
    }

    @Test
    void phonebooksAreCreatedListedWithAndWithoutFolderReadUpdatedAndDeleted() throws Exception {
        Customer customer = createWebCustomer("100");
        int folderId = ((Number) queryValue("insert into phone_book_folder (folder, customer_id) values ('Clients', ?) returning folder_id",
                customer.customerId())).intValue();

        // One phonebook in the folder and one outside it, so the two list views can be told apart.
        JsonNode inFolder = mapper.readTree(api(customer, "POST", "/api/v1/phonebook/create", "application/json",
                "{\"phone_book_name\": \"VIP\", \"country_id\": " + COUNTRY_ID + ", \"folder_id\": " + folderId + "}").body());
        JsonNode loose = mapper.readTree(api(customer, "POST", "/api/v1/phonebook/create", "application/json",
                "{\"phone_book_name\": \"All\", \"country_id\": " + COUNTRY_ID + "}").body());
        int vip = inFolder.get("id").asInt();

        JsonNode withoutFolder = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/list", null, null).body());
        JsonNode byFolder = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/list/folder/" + folderId + "?page=1&page_size=10", null, null).body());
        JsonNode one = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/" + vip, null, null).body());
        // folder_id -1 takes the phonebook out of its folder, leaving its folder_id null.
        JsonNode updated = mapper.readTree(api(customer, "POST", "/api/v1/phonebook/update/" + vip, "application/json",
                "{\"phone_book_name\": \"VIP 2\", \"folder_id\": -1}").body());

        // The list without a folder shows only the phonebook outside the folder.
        assertThat(withoutFolder.get("phone_books").findValuesAsText("id")).containsExactly(loose.get("id").asText());
        assertThat(withoutFolder.get("total").asLong()).isEqualTo(1);
        assertThat(byFolder.get("phone_books").findValuesAsText("phone_book_name")).containsExactly("VIP");
        assertThat(byFolder.get("phone_book_folder").get("folder_name").asText()).isEqualTo("Clients");
        assertThat(one.get("phone_book_name").asText()).isEqualTo("VIP");
        assertThat(one.get("folder_id").asInt()).isEqualTo(folderId);
        assertThat(updated.get("phone_book_name").asText()).isEqualTo("VIP 2");
        assertThat(query("select phone_book_name, folder_id from phone_book where phone_book_id = ?", vip))
                .containsExactly(Arrays.asList("VIP 2", null));

        HttpResponse<String> delete = api(customer, "POST", "/api/v1/phonebook/delete/" + vip, null, null);

        assertThat(delete.statusCode()).isEqualTo(200);
        // A deleted phonebook reads as 404.
        assertThat(api(customer, "GET", "/api/v1/phonebook/" + vip, null, null).statusCode()).isEqualTo(404);
    }

    @Test
    void deletingAPhonebookDropsItsOwnContactPartitionsOnly() throws Exception {
        Customer customer = createWebCustomer("100");
        int big = createPhonebook(customer, "Big");
        int next = createPhonebook(customer, "Next");
        // Consecutive ids put the next phonebook's partition names right after the big one's.
        assertThat(next).isEqualTo(big + 1);
        // Over a million ids handed out: the big phonebook has its partitions 0 and 1.
        execute("select create_contact_partitions(?, 1000001)", big);
        // The next phonebook gets a contact, so it has a partition of its own that must outlive
        // the delete.
        api(customer, "POST", "/api/v1/phonebook/contact/create/" + next, "application/json", "{\"phone_number\": \"15550400001\"}");

        assertThat(api(customer, "POST", "/api/v1/phonebook/delete/" + big, null, null).statusCode()).isEqualTo(200);

        assertThat(tableExists(contactPartition(big, 0))).isFalse();
        assertThat(tableExists(contactPartition(big, 1))).isFalse();
        // The other phonebook's contact still reads back.
        JsonNode contacts = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/contacts/" + next, null, null).body());
        assertThat(contacts.get("contacts").findValuesAsText("phone_number")).containsExactly("15550400001");
    }

    @Test
    void foldersAreCreatedListedReadUpdatedAndDeleted() throws Exception {
        Customer customer = createWebCustomer("100");

        JsonNode created = mapper.readTree(api(customer, "POST", "/api/v1/phonebook/folder/create", "application/json",
                "{\"folder_name\": \"Leads\"}").body());
        // The create reply gives the new id as folder_id.
        int folderId = created.get("folder_id").asInt();
        JsonNode list = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/folder/list", null, null).body());
        JsonNode one = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/folder/" + folderId, null, null).body());
        JsonNode updated = mapper.readTree(api(customer, "POST", "/api/v1/phonebook/folder/update/" + folderId, "application/json",
                "{\"folder_name\": \"Hot leads\"}").body());

        assertThat(list.get("phone_book_folders").findValuesAsText("folder_name")).containsExactly("Leads");
        assertThat(list.get("total").asLong()).isEqualTo(1);
        assertThat(one.get("folder_name").asText()).isEqualTo("Leads");
        assertThat(updated.get("folder_name").asText()).isEqualTo("Hot leads");
        // The rename reaches the folder column itself.
        assertThat(queryValue("select folder from phone_book_folder where folder_id = ?", folderId)).isEqualTo("Hot leads");

        HttpResponse<String> delete = api(customer, "POST", "/api/v1/phonebook/folder/delete/" + folderId, null, null);

        assertThat(delete.statusCode()).isEqualTo(200);
        assertThat(api(customer, "GET", "/api/v1/phonebook/folder/" + folderId, null, null).statusCode()).isEqualTo(404);
    }

    @Test
    void aFolderHoldingAPhonebookIsNotDeletedUntilThePhonebookLeavesIt() throws Exception {
        Customer customer = createWebCustomer("100");
        int folderId = ((Number) queryValue("insert into phone_book_folder (folder, customer_id) values ('Busy', ?) returning folder_id",
                customer.customerId())).intValue();
        int phonebookId = ((Number) queryValue("insert into phone_book (customer_id, country_id, phone_book_name, folder_id) values (?, ?, 'Inside', ?) returning phone_book_id",
                customer.customerId(), COUNTRY_ID, folderId)).intValue();

        // A folder that still holds a phonebook is refused with 420, and the phonebook stays in
        // it.
        assertThat(api(customer, "POST", "/api/v1/phonebook/folder/delete/" + folderId, null, null).statusCode()).isEqualTo(420);
        assertThat(mapper.readTree(api(customer, "GET", "/api/v1/phonebook/list/folder/" + folderId, null, null).body())
                .get("phone_books").findValuesAsText("id")).containsExactly(String.valueOf(phonebookId));

        // Moving the phonebook out with folder_id -1 frees the folder.
        api(customer, "POST", "/api/v1/phonebook/update/" + phonebookId, "application/json", "{\"folder_id\": -1}");

        assertThat(api(customer, "POST", "/api/v1/phonebook/folder/delete/" + folderId, null, null).statusCode()).isEqualTo(200);
        // The phonebook survives the folder delete and now lists with no folder.
        assertThat(mapper.readTree(api(customer, "GET", "/api/v1/phonebook/list", null, null).body())
                .get("phone_books").findValuesAsText("id")).containsExactly(String.valueOf(phonebookId));
    }

    @Test
    void contactsAreCreatedInTheirPhonebooksPartitionListedReadUpdatedAndDeleted() throws Exception {
        Customer customer = createWebCustomer("100");
        int phonebookId = createPhonebook(customer, "Team");

        // A JSON array creates several contacts in one call.
        HttpResponse<String> created = api(customer, "POST", "/api/v1/phonebook/contact/create/" + phonebookId, "application/json",
                "[{\"phone_number\": \"15550100001\", \"first_name\": \"Ann\", \"tracking_id\": \"t-1\"}, {\"phone_number\": \"15550100002\"}]");
        // Repeating 15550100002 adds no row; the partition still holds two contacts.
        api(customer, "POST", "/api/v1/phonebook/contact/create/" + phonebookId, "application/json", "{\"phone_number\": \"15550100002\"}");

        assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
        // A new phonebook stores its contacts in block 0's partition, in id order.
        assertThat(query("select phone_number from mobius." + contactPartition(phonebookId, 0) + " order by contact_id"))
                .containsExactly(List.of("15550100001"), List.of("15550100002"));
        JsonNode list = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/contacts/" + phonebookId + "?page=1&page_size=10", null, null).body());
        assertThat(list.get("total").asLong()).isEqualTo(2);
        assertThat(list.get("phone_book").get("id").asInt()).isEqualTo(phonebookId);
        long annId = list.get("contacts").get(0).get("contact_id").asLong();
        // Contact ids carry the phonebook id above nine decimal digits, so 42000000001 /
        // 1000000000 gives phonebook 42.
        assertThat(annId / 1_000_000_000L).isEqualTo(phonebookId);
        JsonNode ann = mapper.readTree(api(customer, "GET", "/api/v1/phonebook/contact/" + annId, null, null).body());
        assertThat(ann.get("first_name").asText()).isEqualTo("Ann");
        assertThat(ann.get("tracking_id").asText()).isEqualTo("t-1");

        // A partial update keeps the fields it does not send, such as the phone number.
        JsonNode updated = mapper.readTree(api(customer, "POST", "/api/v1/phonebook/contact/update/" + annId, "application/json",
                "{\"first_name\": \"Anna\", \"state\": \"NY\"}").body());
        // Both create and update refuse a body sent with no content type.
        HttpResponse<String> createWithoutContentType = api(customer, "POST", "/api/v1/phonebook/contact/create/" + phonebookId, null, "{}");
        HttpResponse<String> updateWithoutContentType = api(customer, "POST", "/api/v1/phonebook/contact/update/" + annId, null, "{}");
        HttpResponse<String> delete = api(customer, "POST", "/api/v1/phonebook/contact/delete/" + annId, null, null);

        assertThat(updated.get("first_name").asText()).isEqualTo("Anna");
        assertThat(updated.get("phone_number").asText()).isEqualTo("15550100001");
        assertThat(createWithoutContentType.statusCode()).isEqualTo(400);
        assertThat(createWithoutContentType.body()).contains("Incorrect content type");
        assertThat(updateWithoutContentType.statusCode()).isEqualTo(400);
        assertThat(updateWithoutContentType.body()).contains("Incorrect content type");
        assertThat(delete.statusCode()).isEqualTo(200);
        assertThat(api(customer, "GET", "/api/v1/phonebook/contact/" + annId, null, null).statusCode()).isEqualTo(404);
        // After the delete, one contact remains in the phonebook.
        assertThat(queryValue("select count(*) from contact where phone_book_id = ?", phonebookId)).isEqualTo(1L);
    }

    @Test
    void stopListIsImportedListedCheckedDeletedAndCleared() throws Exception {
        Customer customer = createWebCustomer("100");

        // Three numbers imported, each given the same country and comment.
        HttpResponse<String> imported = api(customer, "POST", "/api/v1/stoplist/import", "application/json",
                "{\"country\": \"US\", \"comment\": \"asked\", \"stop_list\": [\"15550200001\", \"15550200002\", \"15550200003\"]}");
        // Page 2 of size 2 holds only the third number.
        JsonNode page = mapper.readTree(api(customer, "GET", "/api/v1/stoplist?page=2&page_size=2", null, null).body());
        JsonNode check = mapper.readTree(api(customer, "POST", "/api/v1/stoplist/get", "application/json",
                "{\"stop_list\": [\"15550200001\", \"15559999999\"]}").body());
        JsonNode deleted = mapper.readTree(api(customer, "POST", "/api/v1/stoplist/delete", "application/json",
                "{\"stop_list\": [\"15550200001\"]}").body());

        assertThat(imported.statusCode()).isEqualTo(200);
        assertThat(page.get("total").asLong()).isEqualTo(3);
        assertThat(page.get("stop_list").findValuesAsText("phone_number")).containsExactly("15550200003");
        assertThat(check.get("stop_list")).hasSize(1);
        assertThat(check.get("stop_list").get(0).get("country").asText()).isEqualTo("US");
        assertThat(check.get("stop_list").get(0).get("comment").asText()).isEqualTo("asked");
        assertThat(deleted.get("deleted").asInt()).isEqualTo(1);
        // The three imports each wrote a stop_log row and the delete added none.
        assertThat(queryValue("select count(*) from stop_log where customer_id = ?", customer.customerId())).isEqualTo(3L);

        assertThat(api(customer, "POST", "/api/v1/stoplist/clear", null, null).statusCode()).isEqualTo(200);
        // Clear empties this customer's stop list.
        assertThat(queryValue("select count(*) from stop_list where customer_id = ?", customer.customerId())).isEqualTo(0L);
    }

    @Test
    void legacyStopListIsImportedFromAFormListedDeletedAndCleared() throws Exception {
        Customer customer = createWebCustomer("100");

        HttpResponse<String> imported = api(customer, "POST", "/api/v1/stop-list/import", "application/x-www-form-urlencoded",
                "country=" + COUNTRY_ID + "&comment=old&stopList=15550300001%2C+15550300002%3B15550300003");
        JsonNode list = mapper.readTree(api(customer, "GET", "/api/v1/stop-list", null, null).body());
        JsonNode deleted = mapper.readTree(api(customer, "POST", "/api/v1/stop-list/delete", "application/x-www-form-urlencoded",
                "phone_number%5B%5D=15550300001&phone_number%5B%5D=15550300002").body());

        assertThat(imported.statusCode()).isEqualTo(200);
        assertThat(list.get("size").asInt()).isEqualTo(3);
        assertThat(list.get("data").findValuesAsText("phone_number")).containsExactly("15550300001", "15550300002", "15550300003");
        // The legacy list gives the country as an id.
        assertThat(list.get("data").get(0).get("country_id").asInt()).isEqualTo(COUNTRY_ID);
        assertThat(deleted.get("deleted").asInt()).isEqualTo(2);
        HttpResponse<String> withoutContentType = api(customer, "POST", "/api/v1/stop-list/import", null, "stopList=15550300004");
        assertThat(withoutContentType.statusCode()).isEqualTo(400);
        assertThat(withoutContentType.body()).contains("Incorrect content type");

        assertThat(api(customer, "POST", "/api/v1/stop-list/clear", null, null).statusCode()).isEqualTo(200);
        assertThat(mapper.readTree(api(customer, "GET", "/api/v1/stop-list", null, null).body()).get("size").asInt()).isZero();
    }

    @Test
    void anotherCustomersPhonebookIsNeitherSeenNorChanged() throws Exception {
        Customer owner = createWebCustomer("100");
        Customer other = createWebCustomer("100");
        int phonebookId = createPhonebook(owner, "Private");
        api(owner, "POST", "/api/v1/phonebook/contact/create/" + phonebookId, "application/json", "{\"phone_number\": \"15550500001\"}");
        // The contact id is read from the table so the other customer is handed a real id.
        long contactId = ((Number) queryValue("select contact_id from contact where phone_book_id = ?", phonebookId)).longValue();

        assertThat(api(other, "GET", "/api/v1/phonebook/" + phonebookId, null, null).statusCode()).isEqualTo(404);
        assertThat(mapper.readTree(api(other, "GET", "/api/v1/phonebook/list", null, null).body()).get("total").asLong()).isZero();
        assertThat(api(other, "GET", "/api/v1/phonebook/contacts/" + phonebookId, null, null).statusCode()).isEqualTo(404);
        assertThat(api(other, "GET", "/api/v1/phonebook/contact/" + contactId, null, null).statusCode()).isEqualTo(404);
        assertThat(api(other, "POST", "/api/v1/phonebook/contact/create/" + phonebookId, "application/json", "{\"phone_number\": \"15550500002\"}").statusCode()).isEqualTo(404);
        assertThat(api(other, "POST", "/api/v1/phonebook/update/" + phonebookId, "application/json", "{\"phone_book_name\": \"Mine\"}").statusCode()).isEqualTo(404);
        assertThat(api(other, "POST", "/api/v1/phonebook/contact/delete/" + contactId, null, null).statusCode()).isEqualTo(404);
        assertThat(api(other, "POST", "/api/v1/phonebook/delete/" + phonebookId, null, null).statusCode()).isEqualTo(404);

        // The name is unchanged and contact_id_seq is still 1, so the refused create allocated no
        // id.
        assertThat(query("select phone_book_name, contact_id_seq from phone_book where phone_book_id = ?", phonebookId))
                .containsExactly(List.of("Private", 1));
        assertThat(queryValue("select count(*) from contact where phone_book_id = ?", phonebookId)).isEqualTo(1L);
    }
}
