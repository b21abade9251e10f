/*
 * Each call starts a daemon thread that holds its own Jedis connection and blocks in subscribe,
 * and the caller waits until the first confirmation. A failed connection is logged and retried
 * after a one-second pause. The shared running flag is read only between connection attempts, so
 * release ends a thread once its current subscribe returns or fails.
 */
package upm.smsplatform.mobius.services;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

import upm.smsplatform.mobius.Configuration;

/**
 * Redis pub/sub. Every subscription has its own daemon thread and connection; a lost connection is
 * reopened and the channel subscribed again after a second.
 */
@Component("redis")
@Qualifier("redis")
@DependsOn("configuration")
public class RedisService {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    @Qualifier("configuration")
    private Configuration configuration;

    /**
     * Volatile so that every subscriber thread sees the write made by release.
     */
    private volatile boolean running = true;

    @FunctionalInterface
    public interface RedisMessageHandler {
        void onMessage(String channel, String message);
    }

    // Returns once the subscription is confirmed, or after 5 s when Redis does not answer; the
    // thread keeps trying in the background then.
    public void subscribe(String channel, RedisMessageHandler handler) {
        CountDownLatch subscribed = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            while (running) {
                try (Jedis jedis = new Jedis(configuration.getRedisHost(), configuration.getRedisPort())) {
                    jedis.subscribe(new JedisPubSub() {
                        @Override
                        public void onSubscribe(String subscribedChannel, int subscribedChannels) {
                            // This fires again after every reconnect; counting down a latch that
                            // is already zero does nothing.
                            subscribed.countDown();
                        }

                        @Override
                        public void onMessage(String messageChannel, String message) {
                            // Catching here keeps a handler's exception from escaping subscribe,
                            // which would drop the connection and force a reconnect.
                            try {
                                handler.onMessage(messageChannel, message);
                            } catch (Exception ex) {
                                logger.error("Redis message handler error, channel {}.", messageChannel, ex);
                            }
                        }
                    }, channel);
                } catch (Exception ex) {
                    // After release a failure is not logged, and the loop exits without the pause.
                    if (running) {
                        logger.error("Redis subscription to {} lost.", channel, ex);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt during the pause ends this channel's thread for good.
                            return;
                        }
                    }
                }
            }
        }, "Redis subscriber " + channel);
        thread.setDaemon(true);
        thread.start();

        try {
            if (!subscribed.await(5, TimeUnit.SECONDS)) {
                logger.warn("Redis subscription to {} is not confirmed yet.", channel);
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored for the caller; the subscriber thread keeps running
            // regardless.
            Thread.currentThread().interrupt();
        }
    }

    @PreDestroy
    public void release() {
        running = false;
    }
}
