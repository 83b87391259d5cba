/*
 * A plain mutable holder with no logic of its own. Every value lives in a public field that its
 * getter and setter read and write directly, so code that sets the field and code that calls the
 * accessor always see the same value. Nothing is validated or converted: unset strings stay null
 * and unset numbers stay 0. Callers fill an instance one field at a time and read it back the same
 * way, and no method depends on another having been called first.
 */
package com.lorlavo.crystobol.utils;

import java.util.ArrayList;

/**
 * One subscription package (category ... items) or one of the member's subscriptions (name ...
 * renewalDate). The setter names do not follow the JSON keys the callers fill them from.
 */
public class SubscriptionModel {
    /**
     * Text fields of a package; each starts null and stays null when the caller never sets it.
     */
    public String category;
    public String state;
    public String note;
    public String identifier;
    public String provider;
    public String label;
    public String summary;
    /**
     * The numeric package fields default to 0, so a value the caller never set reads the same as a
     * real 0.
     */
    public int count;
    public int duration;
    public int rank;
    public int level;
    public int limit;
    /**
     * Starts empty, since setItems is only called for packages that list events.
     */
    public ArrayList items = new ArrayList();

    /**
     * Fields of one member subscription, kept exactly as given; the dates and the amount are never
     * parsed here.
     */
    public String name;
    public String type;
    public String code;
    public String description;
    public String endDate;
    /**
     * The amount stays text, so any arithmetic must parse it first.
     */
    public String amount;
    public String currency;
    public String period;
    public String channel;
    public String reference;
    public String renewalDate;

    /**
     * Leaves every field at its default; items is the only field that starts non-null.
     */
    public SubscriptionModel() {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Returns the list itself, so adding to the result changes this model.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Keeps the given reference rather than a copy; passing null here makes getItems return null
     * instead of the empty starting list.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    /**
     * Takes the package id and keeps nothing.
     */
    public void noOpCode(String id) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * The renewal date comes back exactly as it was set, with no format enforced.
     */
    public String getRenewalDate() {
        return renewalDate;
    }

    public void setRenewalDate(String renewalDate) {
        this.renewalDate = renewalDate;
    }
}
