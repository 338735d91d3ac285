/*
 * Names known BLE service, characteristic and descriptor UUIDs and maps a UUID back to its
 * constant. Each constant is given either a four-character short form or a full 128-bit string,
 * and is stored both as a java.util.UUID and as a BleUuid. A static map, built once every constant
 * exists and keyed by the UUID field, serves the reverse lookup.
 */
package com.d.a.gatt;

import com.velraria.ble.parsing.UuidUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Enumeration of known GATT UUIDs.
 */
public enum GattUuid {
    /**
     * BleUuid expands four-character values into the standard base form, so 180F becomes
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    GenericAccess("1800"),
    CurrentTimeService("1805"),
    Glucose("1808"),
    HealthThermometer("1809"),
    DeviceInformation("180A"),
    HeartRate("180D"),
    BatteryService("180F"),
    BloodPressure("1810"),
    BodyComposition("181B"),
    UserDataService("181C"),
    WeightScale("181D"),
    ContinuousGlucose("181F"),
    PulseOxService("1822"),
    
    DateTime("2A08"),
    DayOfWeek("2A09"),
    ExactTime256("2A0C"),
    LocalTimeInformation("2A0F"),
    TimeAccuracy("2A12"),
    TimeSource("2A13"),
    ReferenceTimeInformation("2A14"),
    GlucoseMeasurement("2A18"),
    BatteryCharacteristic("2A19"),
    TemperatureMeasurement("2A1C"),
    TemperatureType("2A1D"),
    IntermediateTemperature("2A1E"),
    MeasurementInterval("2A21"),
    SystemId("2A23"),
    ModelNumberString("2A24"),
    SerialNumberString("2A25"),
    FirmwareRevisionString("2A26"),
    HardwareRevisionString("2A27"),
    SoftwareRevisionString("2A28"),
    ManufacturerNameString("2A29"),
    RegulatoryCertificationDataList("2A2A"),
    CurrentTime("2A2B"),
    GlucoseMeasurementContext("2A34"),
    BloodPressureMeasurement("2A35"),
    IntermediateCuffPressure("2A36"),
    HeartRateMeasurement("2A37"),
    BodySensorLocation("2A38"),
    HeartRateControlPoint("2A39"),
    BloodPressureFeature("2A49"),
    PnpId("2A50"),
    GlucoseFeature("2A51"),
    RecordAccessControlPoint("2A52"),
    BodyCompositionFeature("2A9B"),
    BodyCompositionMeasurement("2A9C"),
    WeightMeasurement("2A9D"),
    WeightScaleFeature("2A9E"),
    CgmMeasurement("2AA7"),
    CgmFeature("2AA8"),
    CgmStatus("2AA9"),
    CgmSessionStartTime("2AAA"),
    CgmSessionRunTime("2AAB"),
    CgmSpecificOpsControlPoint("2AAC"),
    PulseOxSpotMeasurement("2A5E"),
    PulseOxContinuousMeasurement("2A5F"),
    PulseOxFeature("2A60"),
    ClientCharacteristicConfiguration("2902"),
    ValidRange("2906"),
    
    /**
     * Full 36-character strings skip the short-form expansion and are parsed as they stand.
     */
    KrakenAmmService("bfd036d0-9193-11e2-9e96-0800200c9a66"),
    KrakenClockChar("bfd036d1-9193-11e2-9e96-0800200c9a66"),
    KrakenReadBlocksFastChar("bfd036d2-9193-11e2-9e96-0800200c9a66"),
    KrakenReadBlockIndexChar("bfd036d3-9193-11e2-9e96-0800200c9a66"),
    KrakenBlockChar("bfd036d4-9193-11e2-9e96-0800200c9a66"),
    KrakenStatusChar("bfd036d5-9193-11e2-9e96-0800200c9a66"),
    KrakenWriteChar("bfd036d6-9193-11e2-9e96-0800200c9a66"),
    
    AndProprietaryWeightScale("23434100-1fe4-1eff-80cb-00ff78297d8b"),
    AndProprietaryWeightMeasurement("23434101-1fe4-1eff-80cb-00ff78297d8b"),
    
    NoninProprietaryPulseOx("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b"),
    NoninProprietaryPulseOxMeasurement("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b"),
    
    IdtPe128Service("c231ff01-8d74-4fa9-a7dd-13abdfe5cbff"),
    IdtPe128Command("c231ff02-8d74-4fa9-a7dd-13abdfe5cbff"),
    IdtPe128Response("c231ff08-8d74-4fa9-a7dd-13abdfe5cbff"),
    
    LifeTrakService("FFA0"),
    LifeTrakCommand("FFA1"),
    LifeTrakData("FFA3"),
    
    ActivityMonitorService("80000000-0000-0000-0000-000000000001"),
    SensorCurrentTimeChar("80000000-0000-0000-0000-000000000002"),
    SessionChar("80000000-0000-0000-0000-000000000003"),
    CountsChar("80000000-0000-0000-0000-000000000004"),
    RatesChar("80000000-0000-0000-0000-000000000005"),
    AccelerationChar("80000000-0000-0000-0000-000000000006"),
    ConfigurationChar("80000000-0000-0000-0000-000000000007"),
    ToggleChar("80000000-0000-0000-0000-000000000008");
    
    /**
     * Enum constants are created before this static block runs, so values() here returns every
     * constant. If two constants had the same UUID, the later one would replace the earlier in the
     * map.
     */
    private static Map<UUID, GattUuid> uuidLookup = new HashMap<UUID, GattUuid>();
    static {
        for (GattUuid uuid : values()) {
            uuidLookup.put(uuid.uuid, uuid);
        }
    }
    
    public final UUID uuid;
    
    @Deprecated
    public final BleUuid bleUuid;
    
    GattUuid(String uuid) {
        // The lookup map is keyed by this field; UuidUtils converts the short form here,
        // separately from the conversion BleUuid does for bleUuid.
        this.uuid = UuidUtils.toUuid(uuid);
        // An invalid string would make the BleUuid constructor throw IllegalArgumentException from
        // UUID.fromString and fail enum initialization.
        this.bleUuid = new BleUuid(uuid);
    }

    /**
     * @return The GattUuid associated with an arbitrary UUID, or null if it isn't recognized.
     */
    @Deprecated
    public static GattUuid fromBleUuid(BleUuid uuid) {
        // Looks up the UUID value the BleUuid wraps, so a hit needs it to equal some constant's
        // uuid field. Unknown UUIDs give null, and a null argument throws NullPointerException.
        return uuidLookup.get(uuid.getUuid());
    }
}
