/*
 * Holds a user's account data as immutable public fields, assembled through the nested Builder,
 * which needs the user id up front and takes every other field through a chainable setter.
 * InfoFlag values are powers of two, so they can be OR-ed into one request mask. Education and
 * Income map between enum constants and their lowercase wire strings, and fromValue reverses that
 * mapping. build passes the builder to the private constructor, which copies each field across.
 */
package com.xiaomi.passport.api.model;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A user's account data as the core-info call gives it.
 */
public class UserCoreInfo {
    public final String userId;
    public final String userName;
    public final String icon;
    public final String phone;
    public final String email;
    public final String alias;
    public final ArrayList<String> addresses;
    public final Calendar birthday;
    public final Gender gender;
    public final boolean safeQuestionsSet;
    public final String locale;
    public final String region;
    public final String location;
    public final Education education;
    public final Income income;

    /**
     * Copies references, so the addresses list and birthday Calendar are the same objects the
     * builder held; changing them afterwards shows through in this instance.
     */
    private UserCoreInfo(Builder b) {
        userId = b.userId;
        userName = b.userName;
        icon = b.icon;
        phone = b.phone;
        email = b.email;
        alias = b.alias;
        addresses = b.addresses;
        birthday = b.birthday;
        gender = b.gender;
        safeQuestionsSet = b.safeQuestionsSet;
        locale = b.locale;
        region = b.region;
        location = b.location;
        education = b.education;
        income = b.income;
    }

    /** What a core-info call asks for; flags are OR-ed. */
    public enum InfoFlag {
        /**
         * Each flag is a distinct bit, so for example BASE_INFO.flag | EXTRA_INFO.flag is 1 | 4 =
         * 5, asking for both.
         */
        BASE_INFO(1),
        BIND_ADDRESS(2),
        EXTRA_INFO(4);

        public final int flag;

        InfoFlag(int flag) {
            this.flag = flag;
        }
    }

    public enum Education {
        JUNIOR_HIGH("junior_high"),
        HIGH_SCHOOL("high_school"),
        COLLEGE("college"),
        BACHELOR("bachelor"),
        MASTER("master"),
        DOCTOR("doctor");

        public final String value;

        Education(String value) {
            this.value = value;
        }

        /** @return null for an unknown value */
        public static Education fromValue(String value) {
            // Scans the constants in declaration order with an exact, case-sensitive match, so
            // "Bachelor" or a null value finds nothing and falls through to null.
            for (Education e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum Income {
        LOW("low"),
        MIDDLE("middle"),
        HIGH("high");

        public final String value;

        Income(String value) {
            this.value = value;
        }

        /** @return null for an unknown value */
        public static Income fromValue(String value) {
            // Same exact, case-sensitive scan as Education.fromValue, so "LOW" or null gives null.
            for (Income i : values()) {
                if (i.value.equals(value)) {
                    return i;
                }
            }
            return null;
        }
    }

    public static class Builder {
        /**
         * Final and set only in the constructor, because every built instance needs a user id.
         */
        private final String userId;
        private String userName;
        private String icon;
        private String phone;
        private String email;
        private String alias;
        private ArrayList<String> addresses;
        private Calendar birthday;
        private Gender gender;
        /**
         * Defaults to false when setSafeQuestionsSet is never called.
         */
        private boolean safeQuestionsSet;
        private String locale;
        private String region;
        private String location;
        private Education education;
        private Income income;

        public Builder(String userId) {
            this.userId = userId;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setAddresses(ArrayList<String> addresses) {
            this.addresses = addresses;
            return this;
        }

        public Builder setBirthday(Calendar birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setSafeQuestionsSet(boolean safeQuestionsSet) {
            this.safeQuestionsSet = safeQuestionsSet;
            return this;
        }

        public Builder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setEducation(Education education) {
            this.education = education;
            return this;
        }

        public Builder setIncome(Income income) {
            this.income = income;
            return this;
        }

        /**
         * Can be called more than once; each result gets the builder's current values and shares
         * its list and Calendar objects.
         */
        public UserCoreInfo build() {
            return new UserCoreInfo(this);
        }
    }
}
