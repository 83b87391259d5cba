/*
 * Part of the stand-in back end (see BackEnd): the calls of business registration.
 */
package backend;

final class Companies {
    private Companies() {
    }

    static void install(BackEnd backEnd) {
    }
}
