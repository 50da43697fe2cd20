package app.billing;

final class ProductBuilderMarker {
}
