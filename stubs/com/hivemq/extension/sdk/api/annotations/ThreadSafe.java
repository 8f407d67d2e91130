/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface ThreadSafe {
}
