/*
 * Part of the stand-in back end (see BackEnd): the calls of subscription packages.
 */
package backend;

final class Subscriptions {
    private Subscriptions() {
    }

    static void install(BackEnd backEnd) {
    }
}
