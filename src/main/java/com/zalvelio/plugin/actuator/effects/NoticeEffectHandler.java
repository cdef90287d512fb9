package com.zalvelio.plugin.actuator.effects;

import com.zalvelio.api.actuator.GateEffectContext;
import com.zalvelio.api.actuator.GateEffectHandler;
import com.zalvelio.api.wire.GateWire;
import com.zalvelio.plugin.actuator.GateMessages;

import java.util.Objects;

/**
 * Kind 1: a text notice sent to the subject when they are online.
 *
 * <p>The text key resolves against {@link GateMessages}; an effect without a
 * key is logged as a warning and skipped.
 */
public final class NoticeEffectHandler implements GateEffectHandler {
  private final GateMessages messages;

  public NoticeEffectHandler(GateMessages messages) {
    this.messages = Objects.requireNonNull(messages, "messages");
  }

  @Override
  public int kind() {
    return GateWire.EffectKind.NOTICE;
  }

  @Override
  public void apply(GateEffectContext context) {
    String key = context.effect().noticeKey().orElse(null);
    if (key == null) {
      context.logger().warning(
          "[ZalveLio] NOTICE effect without a text key; skipped.");
      return;
    }
    context.onlinePlayer()
        .ifPresent(player -> player.sendMessage(messages.render(key)));
  }
}
