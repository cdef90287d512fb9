// Stand-in for the Velocity API's PluginMessageEvent: a plug-in message passing through the proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Objects;

/**
 * Carries only the raw data; Velocity's event also offers dataAsInputStream and dataAsDataStream
 * readers over it.
 */
public final class PluginMessageEvent implements ResultedEvent<PluginMessageEvent.ForwardResult> {

    private final ChannelMessageSource source;
    private final ChannelMessageSink target;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, ChannelMessageSink target,
                              ChannelIdentifier identifier, byte[] data) {
        this.source = Objects.requireNonNull(source, "source");
        this.target = Objects.requireNonNull(target, "target");
        this.identifier = Objects.requireNonNull(identifier, "identifier");
        this.data = Objects.requireNonNull(data, "data").clone();
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelMessageSink getTarget() {
        return target;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data.clone();
    }

    @Override
    public ForwardResult getResult() {
        return result;
    }

    @Override
    public void setResult(ForwardResult result) {
        this.result = Objects.requireNonNull(result, "result");
    }

    /** Whether the message goes on to its target or stops at the proxy. */
    public static final class ForwardResult implements ResultedEvent.Result {

        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);

        private final boolean forward;

        private ForwardResult(boolean forward) {
            this.forward = forward;
        }

        @Override
        public boolean isAllowed() {
            return forward;
        }

        @Override
        public String toString() {
            return forward ? "forward" : "handled";
        }

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
