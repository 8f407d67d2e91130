package com.hivemq.extensions.security.runtime.expiry;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput;
import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;
import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disconnects clients whose authentication has expired, based on timestamps.
 */
@SuppressWarnings({"UnstableApiUsage"})
@Singleton
public class AuthenticationExpirer extends AbstractClientLifecycleListener {
    @NotNull
    private static final DateTimeFormatter format =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS XXX").withZone(ZoneId.systemDefault());
    @NotNull
    private static final Logger log = LoggerFactory.getLogger(AuthenticationExpirer.class);

    // Connection attribute key for the client's expiry, stored as an 8-byte big-endian long so
    // onDisconnect can find its bucket.
    protected final static String EXP = "authentication-expirer-exp";

    // A bucket stays here, possibly empty, until its timestamp falls due; onDisconnect only
    // removes the id, never the key.
    @NotNull
    protected final ConcurrentSkipListMap<Long, ClientIdBucket> timeStamps = new ConcurrentSkipListMap<>();

    @NotNull
    private final ClientService clientService;
    @NotNull
    private final ScheduledExecutorService executor;

    @NotNull
    private volatile RuntimeEntity config;

    @Inject
    public AuthenticationExpirer(
            @NotNull final ClientService clientService,
            @NotNull final ScheduledExecutorService executor,
            @NotNull final RuntimeEntity config) {
        this.clientService = clientService;
        this.executor = executor;
        this.config = config;
        // Only the first check is scheduled here; each run of disconnectExpired schedules the next
        // one with the interval current at that time.
        executor.schedule(
                this::disconnectExpired,
                config.getExpiryCheckInterval().toMillis(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Sets a client's expiry based on the provided timestamp in milliseconds.
     *
     * @param input  the payload
     * @param millis timestamp in epoch milliseconds, representing the expiry.
     */
    public void setConnectionExpiry(@NotNull final ClientBasedInput input, long millis) {
        // Keyed by millisecond timestamp, containing all client ids with that exp.
        // We use a ConcurrentSkipListMap so we can use headMap to efficiently
        // disconnect clients without having to iterate over the whole map.
        boolean noRace = false;
        // Retries when expireOlder took the bucket between get and addClient. It removes a bucket
        // from the map before taking it, so the next pass finds no bucket or a newer one.
        while (!noRace) {
            ClientIdBucket clientIds = timeStamps.get(millis);
            if (clientIds == null) {
                clientIds = new ClientIdBucket();
                final ClientIdBucket existingList = timeStamps.putIfAbsent(millis, clientIds);
                // Another thread set the list before we could. Use that one instead:
                if (existingList != null) {
                    clientIds = existingList;
                }
            }

            // Do a compare and set here. If the ID list for this millisecond was
            // removed in the meantime, restart the while loop.
            noRace = clientIds.addClient(input.getClientInformation().getClientId());
            // The attribute is written only once the id is really in a live bucket.
            if (noRace) {
                // If we successfully added the ID, also add the timestamp to the connection attributes
                // so the entry can be found again on disconnect.
                input.getConnectionInformation().getConnectionAttributeStore()
                        .put(EXP, longToByteBuffer(millis));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Setting authentication expiry for {} for client with ID {}.",
                    format.format(Instant.ofEpochMilli(millis)),
                    input.getClientInformation().getClientId());
        }
    }

    @Override
    public void onDisconnect(@NotNull final DisconnectEventInput input) {
        // remove, not get, so the expiry is consumed once per connection.
        final Optional<ByteBuffer> maybeExpiry = input.getConnectionInformation()
                .getConnectionAttributeStore()
                .remove(EXP);
        if (maybeExpiry.isEmpty()) {
            // Not set, ergo, just move on.
            return;
        }

        // Reads the long written by longToByteBuffer from its current position.
        long millis = maybeExpiry.get().getLong();
        ClientIdBucket clientsAtExp = timeStamps.get(millis);
        // Null when the timestamp was already expired and the bucket removed.
        if (clientsAtExp == null) {
            // There are no clients with the given timestamp as key, just move on.
            return;
        }

        // False if the id was not in the bucket or the bucket was taken concurrently.
        boolean clientWasRemoved = clientsAtExp.removeClient(input.getClientInformation().getClientId());
        if (clientWasRemoved && log.isDebugEnabled()) {
            log.debug("Client authentication expiry at {} for client with ID {} was removed.",
                    format.format(Instant.ofEpochMilli(millis)),
                    input.getClientInformation().getClientId());
        }
    }

    public void disconnectExpired() {
        try {
            // Only expiries older than the grace period are acted on. With now = 10_000 and a
            // 2_000 ms grace, keys below 8_000 expire.
            expireOlder(System.currentTimeMillis() - config.getExpiryGracePeriod().toMillis());
        } catch (Throwable ex) {
            // No unhandled exception can escape this method call.
            // discard the stack trace.
            log.debug("Unhandled exception while disconnecting clients with expired authentication.", ex.fillInStackTrace());
            // actually escalate errors.
            if (ex instanceof Error) {
                // Exceptions are swallowed so the check keeps recurring. Errors are rethrown, but
                // only after the finally block has scheduled the next run.
                throw (Error) ex;
            }
        } finally {
            // A shut-down executor rejects new tasks, so the chain ends here.
            if (!executor.isShutdown()) {
                executor.schedule(this::disconnectExpired,
                        config.getExpiryCheckInterval().toMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    protected void expireOlder(long expiryTimestamp) {
        // headMap is exclusive: a key equal to expiryTimestamp waits for the next run. The keys
        // are copied so removals below do not change the list being iterated.
        List<Long> toDrop = ImmutableList.copyOf(timeStamps.headMap(expiryTimestamp).keySet());
        for (Long exp : toDrop) {
            // Removing from the map before takeClients ensures no new client can join a bucket
            // that is about to be disconnected. A null here means another run already removed it.
            ClientIdBucket clientIds = timeStamps.remove(exp);
            if (clientIds != null) {
                final Set<String> expiredIds = clientIds.takeClients();
                if (expiredIds != null) {
                    // Disconnects are asynchronous and not awaited, so one slow client does not
                    // hold up the rest.
                    expiredIds.forEach(clientId -> clientService.disconnectClient(clientId)
                            .whenComplete((aBoolean, throwable) -> {
                                if (Boolean.TRUE.equals(aBoolean)) {
                                    log.debug("Client authentication expired. ID: {}.", clientId);
                                } else {
                                    log.error("Expired client could not be disconnected. ID: {}.", clientId);
                                    if (throwable != null) {
                                        log.debug("Expired client could not be disconnected. ID: {}. Original exception: ", clientId, throwable);
                                    }
                                }
                            }));
                }
            }
        }
    }

    // The swap runs on the executor. An already scheduled check keeps its old delay, and the new
    // interval applies from the next reschedule.
    public @NotNull CompletableFuture<Void> onConfigurationChange(@NotNull final SecurityExtensionConfiguration newConfig) {
        return CompletableFuture.supplyAsync(() -> {
            this.config = newConfig.getRuntimeEntity();
            return null;
        }, executor);
    }

    @NotNull
    private static java.nio.ByteBuffer longToByteBuffer(long x) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        // flip sets position 0 and limit 8, so the reader sees exactly the stored value.
        return buffer.flip();
    }

    /**
     * A client ID set that can be dropped atomically.
     * <p>
     * Until it is dropped the set can be added to and removed from. Additions can be performed concurrently with removals,
     * and trying to add to an already dropped set, or removing from one will fail gracefully.
     */
    protected static class ClientIdBucket {

        /**
         * Add and remove share the read lock; the concurrent set keeps them safe against each
         * other. takeClients needs the exclusive write lock, so no add can land after the set is
         * handed out.
         */
        private final @NotNull ReadWriteLock lock = new ReentrantReadWriteLock();

        /**
         * Null once taken. From then on, adds and removes return false.
         */
        private @Nullable Set<String> clientIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

        public boolean addClient(@NotNull String clientId) {
            final Lock readLock = lock.readLock();
            try {
                // Acquiring the read lock allows us to make changes to the internal ID
                // set, while preventing them to be dropped concurrently.
                readLock.lock();
                if (clientIds != null) {
                    clientIds.add(clientId);
                    return true;
                }
                return false;
            } finally {
                readLock.unlock();
            }
        }

        public boolean removeClient(@NotNull String clientId) {
            final Lock readLock = lock.readLock();
            try {
                // Acquiring the read lock allows us to make changes to the internal ID
                // set, while preventing them to be dropped concurrently.
                readLock.lock();
                if (clientIds != null) {
                    return clientIds.remove(clientId);
                }
                return false;
            } finally {
                readLock.unlock();
            }
        }

        @Nullable
        public Set<String> takeClients() {
            final Lock writeLock = lock.writeLock();
            try {
                writeLock.lock();
                final Set<String> drop = this.clientIds;
                // A second take returns null.
                this.clientIds = null;
                return drop;
            } finally {
                writeLock.unlock();
            }
        }

    }

}
