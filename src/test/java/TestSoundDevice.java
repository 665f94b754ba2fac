/*
 * Gives javax.sound one mixer, whose getLine hands out a new Clip proxy on every call. Each clip
 * keeps its listener, and on start adds one to clipStarts and sends STOP at once, so a player
 * waiting for the clip to end goes on without delay. Methods not handled return an empty value for
 * their type from nothing.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test-only stand-in for a sound card, which this machine lacks: one mixer whose clips count
 * their starts and end at once, so that a test can tell whether the game played a sound.
 */
public class TestSoundDevice extends MixerProvider {
    /**
     * Shared by every clip and never reset, so callers compare it with a value read before they
     * act.
     */
    static final AtomicInteger clipStarts = new AtomicInteger();
    private static final Mixer.Info INFO = new Mixer.Info("test mixer", "tests", "counts clip starts", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The info argument is ignored. getMaxLines answers -1, javax.sound's NOT_SPECIFIED, meaning
     * no limit on lines.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class},
                (mixer, method, args) -> method.getName().equals("getMixerInfo") ? INFO
                        : method.getName().equals("isLineSupported") ? Boolean.TRUE
                        : method.getName().equals("getMaxLines") ? -1
                        : method.getName().equals("getLine") ? clip() : nothing(method));
    }

    private static Clip clip() {
        // A one-element array holds the listener so the lambda can set it. A later addLineListener
        // replaces the earlier one.
        LineListener[] listener = new LineListener[1];
        return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (clip, method, args) -> {
            if (method.getName().equals("addLineListener")) {
                listener[0] = (LineListener) args[0];
            } else if (method.getName().equals("start")) {
                clipStarts.incrementAndGet();
                listener[0].update(new LineEvent((Clip) clip, LineEvent.Type.STOP, 0));
            }
            return nothing(method);
        });
    }

    /**
     * Returns an empty array, false, a zero, or a fixed string by return type, and null for any
     * other type, including void.
     */
    private static Object nothing(Method method) {
        Class<?> type = method.getReturnType();
        return type.isArray() ? Array.newInstance(type.getComponentType(), 0)
                : type == boolean.class ? Boolean.FALSE
                : type == int.class ? 0 : type == long.class ? 0L : type == float.class ? 0f
                : type == String.class ? "test sound device" : null;
    }
}
