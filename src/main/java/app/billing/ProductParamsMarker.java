package app.billing;

final class ProductParamsMarker {
}
