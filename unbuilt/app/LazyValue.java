/*
 * Supplies one of five fresh values on each invoke, chosen by kind, with one shared static
 * instance per kind.
 */
package app;

import com.telbeza.dnsvpn.Native;

import java.util.regex.Pattern;

public final class LazyValue extends SplitOptions implements ValueSupplier {

    public final int kind;

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: return new SizedBuffer(12);
            case 1: return Pattern.compile("[-/ ]");
            case 2:
                // Subtracts 128 from the native packet size but never returns less than 576: 1500
                // gives 1372, while 600 gives 472, which is raised to 576.
                int usable = Native.INSTANCE.packetSize() - 128;
                return usable < 576 ? 576 : usable;
            case 3: return new ItemList();
            default: return Native.op_d();
        }
    }
    public static final LazyValue bufferFactory = new LazyValue(0, 0);
    public static final LazyValue patternFactory = new LazyValue(0, 1);
    public static final LazyValue packetSizeFactory = new LazyValue(0, 2);
    public static final LazyValue listFactory = new LazyValue(0, 3);
    public static final LazyValue nativeFactory = new LazyValue(0, 4);

    public LazyValue(int size, int kind) { super(size); this.kind = kind; }
}
