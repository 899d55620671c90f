package app.obvaro.internal;

/** Marks a field description with its protobuf field number. */
public @interface q_2 {
}
