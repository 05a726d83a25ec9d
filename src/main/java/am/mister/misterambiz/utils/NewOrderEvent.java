package am.mister.misterambiz.utils;

/**
 * An empty class with no fields or methods, carrying only its type.
 */
public class NewOrderEvent {
}
