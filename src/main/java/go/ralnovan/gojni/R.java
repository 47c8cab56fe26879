package go.ralnovan.gojni;

public final class R {
    private R() {}
}
