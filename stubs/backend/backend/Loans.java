/*
 * Part of the stand-in back end (see BackEnd): the calls of borrowing and loan restructure.
 */
package backend;

final class Loans {
    private Loans() {
    }

    static void install(BackEnd backEnd) {
    }
}
