/*
 * Final subclass of AnchoredBase that only hands its anchor to the base constructor.
 */
package app;

public final class AnchoredWrapper extends AnchoredBase {
    public AnchoredWrapper(Anchor anchor) {
        super(anchor);
    }
}
