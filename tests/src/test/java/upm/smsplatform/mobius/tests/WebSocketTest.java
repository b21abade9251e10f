/*
 * Integration tests that connect real STOMP clients over WebSocket to the running service, each
 * authenticated by a JWT in an "authenticate" header, and check which conversation events reach
 * them. Each Client enrols in clients so stopClients can stop it after the test, and it collects
 * what arrives in its futures and queue. A static interceptor on the inbound channel records every
 * frame a handler has finished with. The handledBy, subscribed and followed methods query that
 * record, so a test can wait until the service's threads have taken a subscription and an
 * /app/subscribe before it replies as the subscriber.
 */
package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.annotation.support.SimpAnnotationMethodMessageHandler;
import org.springframework.messaging.simp.broker.SimpleBrokerMessageHandler;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import upm.smsplatform.mobius.services.WebSocketService;

/**
 * A STOMP client on /stomp that authenticates with a JWT signed with the service's secret file
 * and follows a conversation that a subscriber holds through the SMSC stand-in.
 */
class WebSocketTest extends MobiusTestBase {
    /**
     * A two-question survey for startConversation; replying "Ann" answers the first question,
     * which is what leads to the next question's receipt in the first test.
     */
    static final String TEMPLATE = """
            {"questions": [
              {"position": 1, "field_name": "name", "question": "Your name?", "answer_type": "text"},
              {"position": 2, "field_name": "city", "question": "Your city?", "answer_type": "text"}],
             "final_message": "Thanks", "error_message": "Sorry."}
            """;

    /**
     * Clients created during the current test, filled by the Client constructor; under JUnit's
     * default per-method instance each test starts with an empty list.
     */
    final List<Client> clients = new ArrayList<>();

    // A client frame that the service has handled, with the handler that took it: the broker takes
    // the subscriptions, the controller the /app/subscribe messages.
    record Handled(SimpMessageType type, String sessionId, String destination, MessageHandler handler) {
    }

    /**
     * Static and not cleared between tests, so queries tell tests apart by each client's own queue
     * id. A copy-on-write list lets the channel's threads append while the test thread streams
     * over a snapshot inside waitFor.
     */
    static final List<Handled> handled = new CopyOnWriteArrayList<>();
    /**
     * afterMessageHandled runs once the handler has returned, so an entry means the frame was
     * fully handled, and the handler instance tells the broker apart from the controller.
     */
    static final ExecutorChannelInterceptor recorder = new ExecutorChannelInterceptor() {
        @Override
        public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
            handled.add(new Handled(SimpMessageHeaderAccessor.getMessageType(message.getHeaders()),
                    SimpMessageHeaderAccessor.getSessionId(message.getHeaders()),
                    SimpMessageHeaderAccessor.getDestination(message.getHeaders()), handler));
        }
    };

    /**
     * The channel through which client frames reach the simple broker and the annotated controller
     * methods; the qualifier picks it out among the messaging channels.
     */
    @Autowired
    @Qualifier("clientInboundChannel")
    AbstractSubscribableChannel clientInboundChannel;

    /**
     * Asked directly whether a closed session still holds its queue.
     */
    @Autowired
    WebSocketService webSocketService;

    // Added once and left on the channel: its removeInterceptor would leave the recorder among the
    // interceptors that run after each handler.
    @BeforeEach
    void recordHandledFrames() {
        // The recorder is static and the channel is shared across tests, so without this check
        // each test would add it again and every frame would be recorded several times.
        if (!clientInboundChannel.getInterceptors().contains(recorder)) {
            clientInboundChannel.addInterceptor(recorder);
        }
    }

    // The sessions whose frame of the type to the destination the handler has handled.
    static Set<String> handledBy(Class<?> handlerType, SimpMessageType type, String destination) {
        // Frames without a destination, such as CONNECT, never match, since
        // destination.equals(null) is false.
        return handled.stream().filter(h -> handlerType.isInstance(h.handler()) && h.type() == type && destination.equals(h.destination()))
                .map(Handled::sessionId).collect(Collectors.toSet());
    }

    // The sessions whose subscription to the queue the broker has taken.
    static Set<String> subscribed(String queueId) {
        // Matches only the exact queue path, e.g. "/conversation/queue/" followed by this client's
        // UUID.
        return handledBy(SimpleBrokerMessageHandler.class, SimpMessageType.SUBSCRIBE, "/conversation/queue/" + queueId);
    }

    // The sessions subscribed to the queue whose /app/subscribe the controller has handled too.
    static Set<String> followed(String queueId) {
        // Not narrowed by queue or conversation: any session that sent /app/subscribe, in any
        // test, is in this set.
        Set<String> sent = handledBy(SimpAnnotationMethodMessageHandler.class, SimpMessageType.MESSAGE, "/app/subscribe");
        // The intersection narrows it to this queue: a session that subscribed to the queue and
        // sent /app/subscribe is kept, and one that only subscribed is dropped.
        return subscribed(queueId).stream().filter(sent::contains).collect(Collectors.toSet());
    }

    // One STOMP client with its own queue id; what reached it: CONNECTED, ERROR frames and the
    // payloads on its subscription.
    class Client {
        /**
         * Each client owns its STOMP client, which stopClients stops.
         */
        final WebSocketStompClient stomp = new WebSocketStompClient(new StandardWebSocketClient());
        final String queueId;
        /**
         * Completes once CONNECTED arrives; stays incomplete when the service refuses the
         * connection.
         */
        final CompletableFuture<StompSession> connected = new CompletableFuture<>();
        /**
         * Completes with the message header of the first ERROR frame; later ones are ignored.
         */
        final CompletableFuture<String> error = new CompletableFuture<>();
        final BlockingQueue<Map<?, ?>> notifications = new LinkedBlockingQueue<>();

        Client(int customerId, byte[] key) {
            // A random queue id keeps each client's queue and recorded frames apart from those of
            // other clients and earlier tests.
            this(customerId, key, UUID.randomUUID().toString());
        }

        Client(int customerId, byte[] key, String queueId) {
            this.queueId = queueId;
            // Enrolled before connecting, so a client whose connection fails is still stopped.
            clients.add(this);
            // Jackson lets send serialise the Map payload and lets subscriptions turn JSON
            // payloads back into Maps.
            stomp.setMessageConverter(new MappingJackson2MessageConverter());
            StompHeaders headers = new StompHeaders();
            // Keys.hmacShaKeyFor throws for keys shorter than 256 bits, so any key passed in must
            // be at least 32 bytes.
            headers.add("authenticate", Jwts.builder().claim("customerId", customerId)
                    .signWith(Keys.hmacShaKeyFor(key), SignatureAlgorithm.HS256).compact());
            // The queue id goes in "session-id" and also forms the client's queue destination,
            // /conversation/queue/<queueId>.
            headers.add("session-id", queueId);
            // Connects asynchronously; the handler below completes connected or error.
            stomp.connect("ws://127.0.0.1:" + port + "/stomp", new WebSocketHttpHeaders(), headers, new StompSessionHandlerAdapter() {
                @Override
                public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
                    connected.complete(session);
                }

                @Override
                public void handleFrame(StompHeaders frameHeaders, Object payload) {
                    // The session handler receives only the frames that no subscription takes,
                    // such as ERROR, whose "message" header carries the refusal text the tests
                    // match.
                    error.complete(frameHeaders.getFirst("message"));
                }
            });
        }

        void subscribe(String destination) throws Exception {
            // Blocks up to 10 seconds for CONNECTED and throws TimeoutException when the
            // connection was refused.
            connected.get(10, TimeUnit.SECONDS).subscribe(destination, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    // Map.class makes the Jackson converter deserialise every notification into a
                    // Map.
                    return Map.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // Filled on the client's thread; tests poll with a timeout, and a null result
                    // means nothing came.
                    notifications.add((Map<?, ?>) payload);
                }
            });
        }

        // Subscribes to its queue and asks for the events of the conversation.
        void follow(ConversationRef conversation, String number) throws Exception {
            // The subscription is sent before the request, so notifications caused by the request
            // have somewhere to land.
            subscribe("/conversation/queue/" + queueId);
            // No timeout is needed here, because subscribe has already waited for the connection.
            connected.get().send("/app/subscribe", Map.of("campaignId", conversation.campaignId(),
                    "conversationId", conversation.conversationId(), "phoneNumber", number));
        }
    }

    @AfterEach
    void stopClients() {
        // Closes every connection of this test, so a session left open cannot receive events in
        // later tests.
        clients.forEach(c -> c.stomp.stop());
    }

    @Test
    void followerOfAConversationIsNotifiedOfItsIncomingMessages() throws Exception {
        Customer customer = createCustomer(false, "100");
        ConversationRef conversation = startConversation(customer, "15556660001", TEMPLATE);
        Client client = new Client(customer.customerId(), Files.readAllBytes(secretFile));
        client.follow(conversation, "15556660001");
        // The subscription and the follow are handled on the service's threads.
        waitFor("follow handled", () -> followed(client.queueId).size() == 1);

        replyAndWait(customer, "15556660001", "Ann");

        // One for the answer, one for the receipt of the next question; both name the campaign the
        // conversation belongs to, not the second-stage campaign that sent the question.
        Map<String, Object> notification = Map.of("campaignId", conversation.campaignId(),
                "conversationId", conversation.conversationId(), "phoneNumber", "15556660001");
        // poll returns null after 10 seconds, which fails the equality check if a notification is
        // missing.
        assertThat(client.notifications.poll(10, TimeUnit.SECONDS)).isEqualTo(notification);
        assertThat(client.notifications.poll(10, TimeUnit.SECONDS)).isEqualTo(notification);
    }

    // A later session on the same queue gets nothing of what the closed session followed.
    @Test
    void disconnectDropsWhatTheSessionFollowed() throws Exception {
        Customer customer = createCustomer(false, "100");
        ConversationRef conversation = startConversation(customer, "15556660003", TEMPLATE);
        Client first = new Client(customer.customerId(), Files.readAllBytes(secretFile));
        first.follow(conversation, "15556660003");
        waitFor("follow handled", () -> followed(first.queueId).size() == 1);
        // The service-side session id of the first client, read from the recorded frames, because
        // the client never sees it.
        String firstSession = followed(first.queueId).iterator().next();

        first.connected.get().disconnect();
        // Reuses the first client's queue id, so only the session and not the queue tells the two
        // clients apart.
        Client second = new Client(customer.customerId(), Files.readAllBytes(secretFile), first.queueId);
        second.subscribe("/conversation/queue/" + first.queueId);
        // Two subscriptions are recorded on the queue, the closed session's and the new one's,
        // since the record keeps old frames.
        waitFor("first session dropped and second subscribed", () -> !webSocketService.checkWebSocketSubscribe(firstSession, first.queueId)
                && subscribed(first.queueId).size() == 2);
        replyAndWait(customer, "15556660003", "Ann");

        // The second client subscribed but never sent /app/subscribe, so anything arriving here
        // could only come from what the closed session followed.
        assertThat(second.notifications.poll(2, TimeUnit.SECONDS)).isNull();
    }

    // A token signed with another key, sent with CONNECT or with its alternative STOMP command, a
    // subscription to another session's queue and a conversation of another customer.
    @Test
    void clientsOutsideTheirRightsAreRefused() throws Exception {
        Customer customer = createCustomer(false, "100");
        Customer stranger = createCustomer(false, "100");
        ConversationRef conversation = startConversation(customer, "15556660002", TEMPLATE);

        // A key of 32 bytes or more that is not the secret file's contents, so the signature
        // cannot be verified.
        Client forged = new Client(customer.customerId(), "another key, another key, another key!".getBytes());
        Client prying = new Client(customer.customerId(), Files.readAllBytes(secretFile));
        // The prying client holds a valid token but targets a queue id that it did not announce in
        // its own session-id header.
        prying.subscribe("/conversation/queue/" + forged.queueId);
        // The token is valid, but its customerId belongs to a customer who does not own the
        // conversation being followed.
        Client foreign = new Client(stranger.customerId(), Files.readAllBytes(secretFile));
        foreign.follow(conversation, "15556660002");
        // Waiting for the follow before replying ensures that any notification to the foreign
        // client would already have been sent.
        waitFor("refusals and follow handled", () -> forged.error.isDone() && prying.error.isDone()
                && followed(foreign.queueId).size() == 1);
        replyAndWait(customer, "15556660002", "Ann");

        assertThat(forged.error.get(10, TimeUnit.SECONDS)).contains("Not authenticated");
        // Refused at connection, so CONNECTED never arrived.
        assertThat(forged.connected).isNotDone();
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // A bare WebSocket session is used because WebSocketStompClient always sends CONNECT; this
        // sends the alternative STOMP command by hand.
        WebSocketSession raw = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                frames.add(message.getPayload());
            }
        }, "ws://127.0.0.1:" + port + "/stomp").get(10, TimeUnit.SECONDS);
        // A STOMP frame is the command, header lines, a blank line and a NUL terminator; the token
        // is signed with the same wrong key as before.
        raw.sendMessage(new TextMessage("STOMP\naccept-version:1.2\nhost:127.0.0.1\nauthenticate:" + Jwts.builder().claim("customerId", customer.customerId())
                .signWith(Keys.hmacShaKeyFor("another key, another key, another key!".getBytes()), SignatureAlgorithm.HS256).compact() + "\n\n\0"));
        // The refusal is the first text frame the server sends on the bare socket.
        assertThat(frames.poll(10, TimeUnit.SECONDS)).startsWith("ERROR");
        raw.close();
        assertThat(prying.error.get(10, TimeUnit.SECONDS)).contains("not allowed to subscribe");
        // Two seconds of silence shows that the foreign client received no event from the reply.
        assertThat(foreign.notifications.poll(2, TimeUnit.SECONDS)).isNull();
    }
}
