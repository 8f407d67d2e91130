/* Host stand-in: the output of one connect or login. It records the decision and the permissions,
 * and an async output that is not resumed in time is cancelled and gets its fallback. */
package host;

import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One object serves as both the connect or login output and its own async handle, so every path
 * ends by completing the same decided future. An output never made async completes it in
 * returned(), and an async one completes it through whichever of resume() or the timer task runs
 * first while the status is RUNNING. These paths are synchronized on the object.
 */
public class HostOutcome implements SimpleAuthOutput, ControlCenterAuthOutput, Async<Object> {

    final CompletableFuture<HostOutcome> decided = new CompletableFuture<>();
    final List<TopicPermission> defaultPermissions = new CopyOnWriteArrayList<>();
    final Set<String> userPermissions = ConcurrentHashMap.newKeySet();
    volatile boolean success;
    volatile ConnackReasonCode reasonCode = ConnackReasonCode.NOT_AUTHORIZED;
    volatile String reason = "no decision";
    private final ScheduledExecutorService timer;
    private Status status;

    HostOutcome(final ScheduledExecutorService timer) {
        this.timer = timer;
    }

    @Override
    public Async<SimpleAuthOutput> async(final Duration timeout, final TimeoutFallback fallback,
                                         final ConnackReasonCode reasonCode, final String reasonString) {
        return startAsync(timeout, fallback, reasonCode, reasonString);
    }

    @Override
    public Async<ControlCenterAuthOutput> async(final Duration timeout, final TimeoutFallback fallback) {
        return startAsync(timeout, fallback, ConnackReasonCode.NOT_AUTHORIZED, "timed out");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private synchronized Async startAsync(final Duration timeout, final TimeoutFallback fallback,
                                          final ConnackReasonCode code, final String reasonString) {
        status = Status.RUNNING;
        timer.schedule(() -> {
            synchronized (this) {
                if (status != Status.RUNNING) {
                    return;
                }
                status = Status.CANCELED;
                if (fallback == TimeoutFallback.SUCCESS) {
                    authenticateSuccessfully();
                } else {
                    failAuthentication(code, reasonString);
                }
                decided.complete(this);
            }
        }, timeout.toMillis(), TimeUnit.MILLISECONDS);
        return this;
    }

    /** Called when the authenticator returned: an output that is not async is decided now. */
    synchronized void returned() {
        if (status == null) {
            decided.complete(this);
        }
    }

    @Override
    public Object getOutput() {
        return this;
    }

    @Override
    public synchronized void resume() {
        if (status == Status.RUNNING) {
            status = Status.DONE;
            decided.complete(this);
        }
    }

    @Override
    public synchronized Status getStatus() {
        return status;
    }

    @Override
    public void authenticateSuccessfully() {
        success = true;
        reasonCode = ConnackReasonCode.SUCCESS;
    }

    @Override
    public void failAuthentication(final ConnackReasonCode reasonCode, final String reasonString) {
        success = false;
        this.reasonCode = reasonCode;
        reason = reasonString;
    }

    @Override
    public void failAuthentication() {
        failAuthentication(ConnackReasonCode.NOT_AUTHORIZED, "login refused");
    }

    @Override
    public List<TopicPermission> getDefaultPermissions() {
        return defaultPermissions;
    }

    @Override
    public Set<String> getUserPermissions() {
        return userPermissions;
    }
}
