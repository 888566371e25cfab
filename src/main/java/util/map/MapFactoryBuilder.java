package util.map;

/**
 * The builder handed to MapFactory's constructor; MapFactory keeps none of its state (see its
 * constructor), so it carries none.
 */
final class MapFactoryBuilder {
}
