package app.billing;

final class ConsumeBuilderMarker {
}
