/*
 * Part of the stand-in back end (see BackEnd): the calls of the PIN gate, home screen and agents.
 */
package backend;

final class Services {
    private Services() {
    }

    static void install(BackEnd backEnd) {
    }
}
