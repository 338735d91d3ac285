/*
 * Builds a FHIR DSTU2 Patient from a PersonRecord entirely in the constructor, read back through
 * getPatient. When a record location is given, an AuditEvent for the authentication source is
 * created, contained in the patient and linked from it by the local id Patient_Auth. The name,
 * identifier list and, when extraData holds at least a 4-digit year, the birth date are then set.
 * buildIdentifiers also writes the patient id, so patient must be created before it runs.
 */
package com.talnoria.ahd.observation;

import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.composite.HumanNameDt;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.IdentifierTypeCodesEnum;
import ca.uhn.fhir.model.primitive.DateDt;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.model.primitive.StringDt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PatientResourceBuilder {

    Patient patient = null;
    /**
     * Stays null when no record location is given; otherwise it is the event contained in the
     * patient.
     */
    AuditEvent auditEvent = null;

    private List<IdentifierDt> buildIdentifiers(PersonRecord record) {
        ArrayList<IdentifierDt> identifiers = new ArrayList<IdentifierDt>();
        // A null identifier gives an empty list; otherwise getSystem, getFamilyName and
        // getGivenName all get isEmpty calls and must be non-null.
        if (record.getIdentifier() == null) {
            return identifiers;
        }
        // The getSystem value is used both as the patient id and as the identifier value set
        // below.
        if (!record.getIdentifier().getSystem().isEmpty()) {
            patient.setId(record.getIdentifier().getSystem());
        }
        if (!record.getIdentifier().getFamilyName().isEmpty()) {
            IdentifierDt hl7Identifier = new IdentifierDt();
            String type = "";

            if (!record.getIdentifier().getGivenName().isEmpty()) {
                type = record.getIdentifier().getGivenName().toLowerCase();
            }

            // Given name "ISO" in any case gives type MR and system "urn:oid:<family>"; another
            // value such as "dns" gives FILLER_IDENTIFIER and "urn:dns:<family>", and an empty one
            // "urn::<family>".
            if (type.equalsIgnoreCase("ISO")) {
                hl7Identifier.setType(IdentifierTypeCodesEnum.MR);
                type = "oid";
            } else {
                hl7Identifier.setType(IdentifierTypeCodesEnum.FILLER_IDENTIFIER);
            }
            hl7Identifier.setSystem("urn:" + type + ":" + record.getIdentifier().getFamilyName()).setValue(record.getIdentifier().getSystem());

            identifiers.add(hl7Identifier);
        }

        return identifiers;
    }

    /**
     * Returns an empty name when getPersonName is null, so the constructor still adds one name
     * entry.
     */
    private HumanNameDt buildName(PersonRecord record) {
        HumanNameDt personInfo = new HumanNameDt();
        // Name parts are added only when getFamily is non-empty. The given entry is getName plus
        // " " plus getSerial (first and middle names), and the family entry is getFamily.
        DeviceIdentity recordInfo = record.getPersonName();
        if (recordInfo != null) {
            if (recordInfo.getFamily() != null) {
               if (!recordInfo.getFamily().isEmpty()) {
                   StringDt lastNameSegment = new StringDt();
                   String lastName = "";

                   if (recordInfo.getName() != null) {
                       if (!recordInfo.getName().isEmpty()) {
                           lastName = recordInfo.getName();
                       }
                   }

                   if (recordInfo.getSerial() != null) {
                       if (!recordInfo.getSerial().isEmpty()) {
                           // With an empty getName and serial "B", the given entry becomes " B".
                           lastName += " " + recordInfo.getSerial();
                       }
                   }

                   lastNameSegment.setValue(lastName);
                   personInfo.getGiven().add(lastNameSegment);

                   if (recordInfo.getFamily() != null) {
                       if (!recordInfo.getFamily().isEmpty()) {
                           StringDt firstNameSegment = new StringDt();
                           firstNameSegment.setValue(recordInfo.getFamily());
                           personInfo.getFamily().add(firstNameSegment);
                       }
                   }
               }
            }
        }

        return personInfo;
    }

    public PatientResourceBuilder(PersonRecord patientRecord,
            String recordFileLocation) {
        patient = new Patient();

        if (recordFileLocation == null || recordFileLocation.isEmpty()) {
            // no audit event without a source identifier
        } else {
            auditEvent = new AuditEvent();
            // Must match the "#Patient_Auth" reference the patient link uses at the end of this
            // branch.
            auditEvent.setId("Patient_Auth");
            AuditEvent.Event eventInfo = new AuditEvent.Event();
            eventInfo.setType(
                    FhirHelper.coding("110114", "User Authentication",
                        "http://hl7.org/fhir/vs/audit-event-type"));
            // The event time is the moment the builder runs.
            Date date = new Date();
            InstantDt instant = new InstantDt(date);
            eventInfo.setDateTime(instant);
            auditEvent.setEvent(eventInfo);

            AuditEvent.Source dataSource = new AuditEvent.Source();
            // Empty system, with the record location as the identifier value.
            IdentifierDt typeInfo = new IdentifierDt("",
                    recordFileLocation);
            dataSource.setIdentifier(typeInfo);

            ArrayList<CodingDt> fileType = new ArrayList<CodingDt>();
            CodingDt codedFileType = new CodingDt();
            codedFileType.setCode("1");
            codedFileType.setDisplay("User Device");
            codedFileType.setSystem(
                    "http://hl7.org/fhir/vs/audit-source-type");
            fileType.add(codedFileType);
            dataSource.setType(fileType);
            auditEvent.setSource(dataSource);

            ArrayList<AuditEvent.Participant> otherParticipants =
                    new ArrayList<AuditEvent.Participant>();
            AuditEvent.Participant deviceParticipant =
                    new AuditEvent.Participant();
            deviceParticipant.setRequestor(true);
            otherParticipants.add(deviceParticipant);
            auditEvent.setParticipant(otherParticipants);

            // The link names the event by its local id; patient and event are then passed to
            // FhirHelper.containResource.
            patient.addLink().setOther(new ResourceReferenceDt("#Patient_Auth"));
            FhirHelper.containResource(patient, auditEvent);
        }

        patient.getName().add(buildName(patientRecord));
        patient.setIdentifier(buildIdentifiers(patientRecord));

        // extraData is read as yyyyMMddHHmmss. At least the 4-digit year is required; a missing
        // month or day defaults to "1" and a missing time part to "0". Non-digits throw
        // NumberFormatException out of the constructor.
        if (patientRecord.getExtraData() != null) {
            // Shorter values such as "198" leave the birth date unset.
            if (!patientRecord.getExtraData().isEmpty() &&
                    patientRecord.getExtraData().length() >= 4) {
                String yearData = patientRecord.getExtraData().substring(0,4);
                String monthData = "1";
                String dateData = "1";
                String hourData = "0";
                String minuteData = "0";
                String secondData = "0";
                if (patientRecord.getExtraData().length() >= 6) {
                    monthData = patientRecord.getExtraData().substring(4,6);
                }
                if (patientRecord.getExtraData().length() >= 8) {
                    dateData = patientRecord.getExtraData().substring(6,8);
                }
                if (patientRecord.getExtraData().length() >= 10) {
                    hourData = patientRecord.getExtraData().substring(8,10);
                }
                if (patientRecord.getExtraData().length() >= 12) {
                    minuteData = patientRecord.getExtraData().substring(10,12);
                }
                if (patientRecord.getExtraData().length() >= 14) {
                    secondData = patientRecord.getExtraData().substring(12,14);
                }
                // Uses the default time zone; set() replaces fields down to seconds but keeps the
                // current millisecond. Months are zero-based, hence the minus one, and the lenient
                // default calendar rolls month "13" into January of the next year. Example:
                // "19850412" gives 12 April 1985 at 00:00:00.
                Calendar birthTime = Calendar.getInstance();
                birthTime.set(Integer.valueOf(yearData),
                        Integer.valueOf(monthData) - 1,
                        Integer.valueOf(dateData),
                        Integer.valueOf(hourData),
                        Integer.valueOf(minuteData),
                        Integer.valueOf(secondData));
                Date birthDate = new Date();
                birthDate.setTime(birthTime.getTimeInMillis());
                DateDt birthDateFhir = new DateDt();
                birthDateFhir.setValue(birthDate);
                patient.setBirthDate(birthDateFhir);
            }
        }
    }

    /**
     * Returns the instance built by the constructor, so caller changes affect it.
     */
    public Patient getPatient() {
        return patient;
    }
}
