// A text style handle for TextCache measurements; TextCache ignores it.
public final class TextContext {
}
