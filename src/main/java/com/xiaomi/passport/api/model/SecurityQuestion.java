/*
 * Pairs one security question with its answer as immutable public fields.
 */
package com.xiaomi.passport.api.model;

public class SecurityQuestion {
    public final String question;
    public final String answer;

    public SecurityQuestion(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
