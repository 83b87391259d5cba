/*
 * Part of the stand-in back end (see BackEnd): the calls of payments and the service history.
 */
package backend;

final class Payments {
    private Payments() {
    }

    static void install(BackEnd backEnd) {
    }
}
