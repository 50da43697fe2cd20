package app.billing;

final class ConsumeParamsMarker {
}
