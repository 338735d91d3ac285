/*
 * Realm-persisted patient profile keyed by a uid primary key, holding name parts, date of birth,
 * an id number with its assigning authority, a password string and a face photo stored as PNG
 * bytes. Public accessors route through realmGet$/realmSet$ methods that a managed Realm proxy
 * overrides to reach the database. generatePatientInfo turns the profile into a PersonRecord for
 * device associations, identify builds a compact authority-plus-id key, and the face bitmap
 * methods convert between Android Bitmaps and the stored bytes, cropping and resizing on the way
 * in.
 */
package com.talnoria.ahd.material.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnoria.ahd.observation.CompositeIdentifier;
import com.talnoria.ahd.observation.DeviceIdentity;
import com.talnoria.ahd.observation.PersonRecord;

import io.realm.PatientRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class Patient2 extends RealmObject implements PatientRealmProxyInterface {

    /**
     * Primary key, matched by RealmHelper.PatientInfoProvider through equalTo("uid", ...); initUid
     * only writes it while it is still null.
     */
    @PrimaryKey
    private String uid;
    /**
     * Starts at -1 on new instances until setIndex assigns a value.
     */
    private int index = -1;

    private String password;

    private String firstName;
    private String middleName;
    private String lastName;
    private String prefix;
    private String suffix;

    // DOB, Assigning Authority
    private Date dateOfBirth;
    private String idNumber;
    private String assigningAuthorityId;
    private String assigningAuthorityType;

    /**
     * When written by setFaceBitmap, holds a 512 by 512 square PNG; null while no photo has been
     * set.
     */
    private byte[] face;

    /**
     * Builds the record handed back to device associations. The identifier's authority array
     * always starts with the fixed "Android-Gateway" entry, followed by the assigning authority id
     * and type. Name parts are passed in the order last, first, middle, prefix, suffix, so
     * swapping arguments here silently swaps name fields.
     */
    public PersonRecord generatePatientInfo() {
        CompositeIdentifier subjectIdentifier =
                new CompositeIdentifier(getIdNumber(),
                        new String[]{"Android-Gateway", getAssigningAuthorityId(), getAssigningAuthorityType()});
        DeviceIdentity deviceIdentity = new DeviceIdentity(getLastName(), getFirstName(),
                getMiddleName(), getPrefix(), getSuffix(), null);
        return new PersonRecord(subjectIdentifier, deviceIdentity);
    }

    public String getAssigningAuthorityId() {
        return realmGet$assigningAuthorityId();
    }

    public String getAssigningAuthorityType() {
        return realmGet$assigningAuthorityType();
    }

    public Date getDateOfBirth() {
        return realmGet$dateOfBirth();
    }

    protected byte[] getFace() {
        return realmGet$face();
    }

    /**
     * Decodes the stored PNG bytes and rescales them to a size by size square with filtering,
     * returning null without decoding when no face is stored. For example, size 96 turns the
     * stored 512 by 512 image into a 96 by 96 Bitmap.
     */
    public Bitmap getFaceBitmap(int size) {
        Bitmap b = null;
        byte[] image = getFace();

        if (image != null) {
            b = BitmapFactory.decodeByteArray(image, 0, image.length);
            b = Bitmap.createScaledBitmap(b, size, size, true);
        }

        return b;
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public String getIdNumber() {
        return realmGet$idNumber();
    }

    public int getIndex() {
        return realmGet$index();
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    public String getMiddleName() {
        return realmGet$middleName();
    }

    public String getPassword() {
        return realmGet$password();
    }

    public String getPrefix() {
        return realmGet$prefix();
    }

    public String getSuffix() {
        return realmGet$suffix();
    }

    public String getUid() {
        return realmGet$uid();
    }

    /**
     * Joins authority id and id number with an underscore, so "AUTH" and "123" give "AUTH_123";
     * Java string concatenation writes a null part as "null".
     */
    public String identify() {
        return getAssigningAuthorityId() + "_" + getIdNumber();
    }

    /**
     * Sets the uid only if none is set yet, so repeated calls keep the first value and a later
     * call with a different uid is ignored without error.
     */
    public void initUid(String uid) {
        if (getUid() == null) {
            setUid(uid);
        }
    }

    public void setAssigningAuthorityId(String assigningAuthorityId) {
        realmSet$assigningAuthorityId(assigningAuthorityId);
    }

    public void setAssigningAuthorityType(String assigningAuthorityType) {
        realmSet$assigningAuthorityType(assigningAuthorityType);
    }

    public void setDateOfBirth(Date dateOfBirth) {
        realmSet$dateOfBirth(dateOfBirth);
    }

    protected void setFace(byte[] face) {
        realmSet$face(face);
    }

    /**
     * Center-crops the image to a square the size of its shorter side, scales it to 512 by 512
     * with filtering and stores it as PNG bytes; a null bitmap leaves the stored face unchanged.
     */
    public void setFaceBitmap(Bitmap bitmapOrig) {
        if (bitmapOrig != null) {

            Bitmap bitmap = bitmapOrig;

            // Crop to a centered square
            int h = bitmapOrig.getHeight();
            int w = bitmapOrig.getWidth();
            int s = Math.min(w, h);

            Bitmap cropped;
            int xoff = 0;
            int yoff = 0;

            // diff is negative for landscape images: width 800 and height 600 give diff -200, so
            // xoff = 100 and the 600 by 600 crop spans x 100 to 700. Portrait 600 by 800 gives
            // diff 200 and yoff = 100.
            int diff = h - w;
            if (h < w)
                xoff = -diff / 2;
            else
                yoff = diff / 2;

            cropped = Bitmap.createBitmap(bitmap, xoff, yoff, s, s);
            // The fixed 512 pixel output means getFaceBitmap always scales from the same
            // resolution, whatever the size of the source image.
            cropped = Bitmap.createScaledBitmap(cropped, 512, 512, true);
            bitmapOrig = cropped;

            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument of 100 here.
            bitmapOrig.compress(Bitmap.CompressFormat.PNG, 100, blob);

            setFace(blob.toByteArray());
        }
    }

    public void setFirstName(String firstName) {
        realmSet$firstName(firstName);
    }

    public void setIdNumber(String idNumber) {
        realmSet$idNumber(idNumber);
    }

    public void setIndex(int index) {
        realmSet$index(index);
    }

    public void setLastName(String lastName) {
        realmSet$lastName(lastName);
    }

    public void setMiddleName(String middleName) {
        realmSet$middleName(middleName);
    }

    public void setPassword(String password) {
        realmSet$password(password);
    }

    public void setPrefix(String prefix) {
        realmSet$prefix(prefix);
    }

    public void setSuffix(String suffix) {
        realmSet$suffix(suffix);
    }

    protected void setUid(String uid) {
        realmSet$uid(uid);
    }

    @Override
    public String toString() {
        // Concatenates first and last name with a space; a missing part appears as "null".
        return getFirstName() + " " + getLastName();
    }

    @Override
    public Date realmGet$dateOfBirth() {
        return dateOfBirth;
    }

    @Override
    public void realmSet$dateOfBirth(Date value) {
        dateOfBirth = value;
    }

    @Override
    public byte[] realmGet$face() {
        return face;
    }

    @Override
    public void realmSet$face(byte[] value) {
        face = value;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public void realmSet$firstName(String value) {
        firstName = value;
    }

    @Override
    public String realmGet$idNumber() {
        return idNumber;
    }

    @Override
    public void realmSet$idNumber(String value) {
        idNumber = value;
    }

    @Override
    public int realmGet$index() {
        return index;
    }

    @Override
    public void realmSet$index(int value) {
        index = value;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public void realmSet$lastName(String value) {
        lastName = value;
    }

    @Override
    public String realmGet$middleName() {
        return middleName;
    }

    @Override
    public void realmSet$middleName(String value) {
        middleName = value;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public void realmSet$password(String value) {
        password = value;
    }

    @Override
    public String realmGet$prefix() {
        return prefix;
    }

    @Override
    public void realmSet$prefix(String value) {
        prefix = value;
    }

    @Override
    public String realmGet$suffix() {
        return suffix;
    }

    @Override
    public void realmSet$suffix(String value) {
        suffix = value;
    }

    @Override
    public String realmGet$assigningAuthorityId() {
        return assigningAuthorityId;
    }

    @Override
    public void realmSet$assigningAuthorityId(String value) {
        assigningAuthorityId = value;
    }

    @Override
    public String realmGet$assigningAuthorityType() {
        return assigningAuthorityType;
    }

    @Override
    public void realmSet$assigningAuthorityType(String value) {
        assigningAuthorityType = value;
    }

    @Override
    public String realmGet$uid() {
        return uid;
    }

    @Override
    public void realmSet$uid(String value) {
        uid = value;
    }
}
