/*
 * Part of the stand-in back end (see BackEnd): the calls of the member's account: profile, photo, balance, phones and emails.
 */
package backend;

final class Accounts {
    private Accounts() {
    }

    static void install(BackEnd backEnd) {
    }
}
