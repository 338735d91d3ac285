/*
 * Labels readings from a health-device protocol and files them as text groups under a timestamp. A
 * static block first fills the shared DeviceUnits registry with (kind, code) → label entries.
 * displayMeasurements then walks an observation list and turns each reading into "label: value
 * unit duration" lines, building labels with buildMeasurementLabel and buildCodeLabel. Consecutive
 * readings with the same timestamp are buffered together, and each finished group is handed to
 * RealmHelper.addObservation. Readings that carry a handle matching a Reading in
 * BluetoothPanService's spec list also have their numbers written into that Reading, and a local
 * "Display RTSA" broadcast names its position and index.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.asn.AsnTypes;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.observation.IeeeFloat;
import com.talnoria.ahd.observation.Observation2;
import com.talnoria.ahd.material.model.RealmHelper;
import com.talnoria.devicefire.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Every member is static, and being abstract the class cannot be instantiated directly; the
 * registrations below are in place before any of its methods run.
 */
public abstract class MeasurementDisplayHelper {

    static {
        // Each call files one label under a kind and a code, and lookups always pass both, so one
        // code can carry different labels under different kinds (0xF001 is registered under
        // kind129 and under kind2 with different labels).
        DeviceUnits.putUnit(DeviceUnits.kind1, new AsnTypes.Code(2649), "Duration time");
        DeviceUnits.putUnit(DeviceUnits.kind1, new AsnTypes.Code(2460), "Battery level");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4C34), "Modality Fast");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4C38), "Modality Slow");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4C3C), "Modality Spot");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE140), "Body mass");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE144), "Height");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE14C), "Body fat");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE150), "Body mass index");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE154), "Fat free body mass");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE158), "Lean body mass");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE15C), "Body water");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4B5C), "Body temp");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4B78), "Tymp body temp");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4BB8), "Blood 0\u2082");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x481A), "Pulse rate");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4B30), "Pulse Amplitude Quality");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4BB4), "Pleth Wave");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x482A), "Pulse rate");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4182), "ECG pulse rate");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x3F28), "ECG RR 'interbeat' interval");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4A04), "Blood Pressure");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4A05), "Systolic Blood Pressure");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4A06), "Diastolic Blood Pressure");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4A07), "Mean Blood Pressure");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x5408), "Peak exhaled flow");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x5409), "Pers best Peak exhaled flow");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x540A), "Forced Exhaled vol in 1 sec");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x540B), "Forced Exhaled vol in 6 sec");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71B8), "Glucose whole blood");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71BC), "Glucose capillary plasma");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71C0), "Glucose venous wholeblood");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71C4), "Glucose venous plasma");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71C8), "Glucose arterial whole blood");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71CC), "Glucose arterial plasma");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71D0), "Glucose control solution");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71D4), "Glucose interstitial fluid (ISF)");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x71DC), "Glucose glycated hemoglobin (HbA1c)");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x7204), "INR Coagulation value");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x7208), "Prothrombin time");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x720C), "INR quick PT/PT(normal)");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x7210), "International Sensitivity Index");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x7214), "INR Coagulation control");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x7270), "Blood Plasma Sugar unknown src");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE004), "Rectal temperature");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE008), "Oral temperature");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE00C), "Ear temperature");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE010), "Finger temperature");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE020), "Toe temperature");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE024), "Axillia temperature");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xE028), "Gastro intestinal GIT temperature");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4C3C), "Modality Spot");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4C34), "Modality Fast");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0x4C38), "Modality Slow");
        DeviceUnits.putUnit(DeviceUnits.kind130, new AsnTypes.Code(0x3400), "Fixed dosage");
        DeviceUnits.putUnit(DeviceUnits.kind130, new AsnTypes.Code(0x3401), "Variable dosage");
        DeviceUnits.putUnit(DeviceUnits.kind130, new AsnTypes.Code(0x3402), "Status");
        DeviceUnits.putUnit(DeviceUnits.kind130, new AsnTypes.Code(0x3403), "User Feedback");
        DeviceUnits.putUnit(DeviceUnits.kind130, new AsnTypes.Code(0x3404), "Location");
        // The kind129 entries use small decimal codes; they are reached through buildCodeLabel's
        // leafKind or modifiers lookups, which pass the kind tree taken from the observation.
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(100), "Altitude gain");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(101), "Altitude loss");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(102), "Altitude");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(103), "Exercise distance");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(104), "Ascent distance");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(105), "Descent distance");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(106), "Latitude");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(107), "Longitude");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(108), "Program identifier");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(109), "Slopes");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(110), "Speed");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(111), "Cadence");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(112), "Incline");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(113), "User max heart rate");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(114), "Heart rate");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(115), "Power");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(116), "Resistance");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(117), "Stride");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(119), "Energy Expended");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(120), "Calories ingested");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(121), "Calories carbs ingested");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(122), "Sustained phys activity thresh");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(123), "Session");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(124), "Subsession");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(125), "Activity Time");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(126), "Age");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(127), "Activity Intensity");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(200), "Exercise Set");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(201), "Push distance/rep");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(202), "Repetition Count");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(203), "Resistance");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(204), "Position");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(205), "Lateral motion");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(206), "Grip");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(207), "Movement");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1000), "Ambient (passing time)");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1001), "Resting");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1002), "Motorized transport");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1003), "Lying");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1004), "Sleeping");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1005), "Physical activity");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1006), "Sustained phys activity");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1007), "Unknown");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1008), "Multiple activities");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1009), "Gen activity monitoring");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1010), "Skiing");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1011), "Running");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1012), "Biking");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1013), "Climbing stairs");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1014), "Rowing");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1015), "at home");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1016), "at work");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1017), "walking");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1200), "Lateral left & right");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1201), "Lateral right");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1202), "Lateral left");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1203), "Inclined");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1204), "Declined");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1205), "Seated");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1206), "Standing");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1207), "Kneeling");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1208), "Bent over");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1209), "Hanging");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1210), "Overhead");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1300), "Flexion");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1301), "Extension");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1302), "Rotation");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1303), "Abduction");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1304), "Adduction");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1400), "Parallel");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1401), "Overhand");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1402), "Underhand");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1403), "Close");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1404), "Wide");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(1405), "Gripless");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2000), "Session Average");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2001), "Activity Average");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2002), "Session Maximum");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2003), "Session Minumum");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2011), "x-acceleration");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2012), "y-acceleration");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2013), "z-acceleration");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2018), "Instantaneous");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(2020), "Breathing rate");
        DeviceUnits.putUnit(DeviceUnits.kind7, new AsnTypes.Code(532), "Muscle group Thorax Pect Major");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(20000), "Device status");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(21982), "Instantaneous ECG heart rate");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22100), "Time of usage since manufacture/service");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22104), "Therapy session Time of usage");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22108), "Therapy session time of usage with humidity");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22112), "Therapy session time of usage without humidity");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22116), "Total time of snoring");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22120), "Time of CSR duration");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22136), "Pressure Ramp time");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22140), "Flow");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22144), "Flow Without intentional leak");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22148), "Patient Flow");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22180), "Apnoae/hypoapnoea events/hr");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22184), "Total Apnoae/hypoapnoea events/hr");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22188), "Unclassified Apnoae/hypoapnoea events/hr");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22192), "Obstructive Apnoae/hypoapnoea events/hr");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22196), "Central Apnoae/hypoapnoea events/hr");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22220), "Humidifier setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22224), "Patient air temperature");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22228), "Patient air humidity setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22232), "BPAP trigger setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22234), "BPAP pressure rise time/rate setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22240), "PAP pressure adaption setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22260), "Disable Patient adaption pressure adjustment");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22261), "Patient pressure adaption off");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22262), "Patient pressure adaption on");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22264), "Set autostart/autostop");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22268), "Device mode setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22269), "Unknown");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22270), "In standby");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22271), "In therapy");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22272), "In mask fit mode");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22273), "In drying/cool down");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22274), "Transmitting data");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22280), "Therapy mode setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22281), "Unknown");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22282), "Continuous PAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22283), "Auto PAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22284), "Spontaneous BiLevel PAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22285), "Timed BiLevel PAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22286), "Spontaneous-Timed BPAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22287), "Spontaneous Auto BPAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22288), "Timed Auto BiLevel PAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22289), "Spontaneous-Timed Auto BPAP");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22290), "Anticyc. Servo-Vent. (AcSV");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22300), "Compliance annotation");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22308), "Efficacy annotation");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22340), "PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22341), "Min PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22342), "Max PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22343), "Mean PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22347), "50th percentile PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22349), "90th percentile PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22350), "95th percentile PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22351), "Current PAP pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22360), "Current PAP target pressure");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22364), "Continuous PAP pressure setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22368), "Auto PAP min pressure setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22372), "Auto PAP max pressure setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22376), "Inspiration PAP pressure setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22380), "Expiration PAP pressure setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22396), "Ramp start pressure setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22401), "Min respiration rate");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22402), "Max respiration rate");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22403), "Mean respiration rate");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22407), "50th percentile respiration rate");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22409), "90th percentile respiration rate ");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22410), "95th percentile respiration rate ");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22411), "Current respiration rate");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22436), "Respiration rate setting ");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22441), "Min I:E ratio");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22442), "Max I:E ratio");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22443), "Mean I:E ratio");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22447), "50th percentile I:E ratio");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22449), "90th percentile I:E ratio");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22450), "95th percentile I:E ratio");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22451), "Current I:E ratio");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22476), "I:E ratio setting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22480), "Current leakage");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22481), "Leak minute volume min");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22482), "Leak minute volume max");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22483), "Leak minute volume mean");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22487), "Leak 50th percentile minute volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22489), "Leak 90th percentile minute volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22490), "Leak 95th percentile minute volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22491), "Leak current minute volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22521), "Respiratory minute volume min");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22522), "Respiratory minute Volume max");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22523), "Respiratory minute volume mean");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22527), "Respiratory 50th percentile minute volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22529), "Respiratory 90th percentile minute volume ");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22530), "Respiratory 95th percentile minute volume ");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22531), "Respiratory current minute volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22561), "Tidal volume min");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22562), "Tidal volume max");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22563), "Tidal volume mean");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22567), "50th percentile tidal volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22569), "90th percentile tidal volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22570), "95th percentile tidal volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(22571), "Current tidal volume");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71D8), "Glucose meter status");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71E0), "During exercise");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71E4), "Carbohydrate intake context");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71E8), "Breakfast");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71EC), "Lunch");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71F0), "Dinner");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71F4), "Snack");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71F8), "Drink");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x71FC), "Supper");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7200), "Brunch");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7204), "Medication properties");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7208), "Rapid acting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x720C), "Short acting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7210), "Intermediate acting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7214), "Long acting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7218), "Pre mixture");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x721C), "Health State");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7220), "Minor health issues");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7224), "Major health issues");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7228), "Health: menstruation");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x722C), "Health; under stress");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7230), "No health issues");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7234), "Location of sample");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7238), "Finger");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x723C), "MDC_CTXT_GLU_SAMPLELOCATION_AST");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7240), "Earlobe");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7244), "Control solution");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7248), "Glucose meal time");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x724C), "Pre meal");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x724D), "Bedtime snack");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7250), "Post meal");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7254), "Fasting");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7258), "Casual snack");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x725C), "Glucometer test");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7260), "Self-done");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7264), "Health Care Provider-done");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7268), "Lab-done");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7274), "INR strip batch code");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7275), "INR device status");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7278), "INR Target level");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x727C), "INR Current medication level");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7280), "INR New medication level");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x7800), "Peak Flow read status");
        DeviceUnits.putUnit(DeviceUnits.kind128, new AsnTypes.Code(0x72D8), "Glucose conc trend");
        // getUnitName reads kind4 labels and displayMeasurements puts them directly after the
        // number and a single space, so the labels that need an extra gap carry their own leading
        // space.
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(512), "");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(544), "%");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(1280), "m");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0511), "\u339D");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0540), " feet");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0560), " inches");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(1728), "g");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x07A0), "\u338F/\u33A1");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0940), " years");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0AE0), "breaths/min");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(2816), "m/s");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0F02), "hPa");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0F0A), "hPa/s");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x10C4), " mega\u03A9");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x1274), "(mg/dl)/min");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x19D0), " INR units");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x19E0), " m/\u33A8");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x1A00), " steps");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x1A60), " steps/minute");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x1A80), "\u3388");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x1AA0), "rpm");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x20C0), "k\u3388");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0xFF20), " \u03BC/\u03A9");
        // Codes here are at or above 0xf000. buildCodeLabel gives such a leafKind a leading space
        // only when a label is found, so for them an unregistered code adds no space.
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(0xF001), "Aerobic Distance");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(0xF002), "Shikkari 02");
        DeviceUnits.putUnit(DeviceUnits.kind129, new AsnTypes.Code(0xF033), "Fat Burned");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xF001), "Resting metabolism rate");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xF002), "Visceral fat");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xF003), "Body age");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xF00A), "Skeletal muscle amount");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xF010), "Male (0) Female (1)");
        DeviceUnits.putUnit(DeviceUnits.kind2, new AsnTypes.Code(0xF011), "Patient age");
        DeviceUnits.putUnit(DeviceUnits.kind4, new AsnTypes.Code(0x0F20), "\u339CHg");
    }

    /**
     * Returns a display unit for a unit code, falling back to an empty string. Because the result
     * is always concatenated into a value line, it must not be null; both a null code and an
     * unregistered one therefore give "".
     */
    private static String getUnitName(AsnTypes.Code unit) {
        String value = "";
        if (unit != null) {
            // Only kind4 is searched, so a code registered under another kind yields "" here even
            // if it has a label there.
            String foundUnit = DeviceUnits.getUnit(DeviceUnits.kind4, unit);
            if (foundUnit != null) {
                value = foundUnit;
            }
        }
        return value;
    }

    /**
     * Builds a reading's label in three steps, each able to override or extend the last. First
     * code is looked up under kind, then leafKind, if present, is looked up under kindTree and
     * replaces that result entirely, and then a modifier label is appended after a space. Any null
     * or empty result becomes "Unknown type", so the method never returns null.
     */
    private static String buildCodeLabel(AsnTypes.Code kind, AsnTypes.Code code, AsnTypes.IntBase2 kindTree, Integer leafKind
            , AsnTypes.Code modifiers, AsnTypes.IntBase2 modifiersTree) {

        // With no separate tree, leafKind is looked up under the same kind as code. The assignment
        // compiles because a Code is usable where an IntBase2 is expected.
        if (kindTree == null) {
            kindTree = kind;
        }

        String label = "";

        // A null code leaves the label empty, which, if nothing else is added, falls through to
        // "Unknown type".
        if (code != null) {
            label = DeviceUnits.getUnit(kind, code);
        }

        if (leafKind != null) {
            // This assignment discards any label found for code above; a reading with both a code
            // and a leafKind shows only the leafKind label.
            label = DeviceUnits.getUnit(kindTree, new AsnTypes.Code(leafKind));

            // found labels, and unfound codes below 0xf000, get a leading space
            if (label != null || leafKind < 0xf000)
            {
                // For an unregistered leafKind of 0xF005 the lookup gives null, no space is added,
                // and with no modifiers the final check turns it into "Unknown type".
                label = " " + label;
            }
        }

        // The modifier label is looked up in its own tree and joined with a single space, so a
        // leafKind label and a modifier label read as two words.
        if (modifiers != null) {
            label += " " + DeviceUnits.getUnit(modifiersTree, modifiers);
        }

        // Guarantees a non-null result, which addLabeledLine relies on to emit the line at all.
        if (label == null || label.isEmpty()) {
            label = "Unknown type";
        }
        return label;
    }

    /**
     * Gathers the lookup keys from a measurement and passes them to buildCodeLabel. leafKind is
     * supplied by the caller, so a compound reading can give each of its values its own index.
     */
    private static String buildMeasurementLabel(Observation2 measurement, Integer leafKind) {

        // Each key is wrapped only when the observation has it; missing ones stay null, and
        // buildCodeLabel treats a null key as "skip that lookup".
        AsnTypes.Code kind = measurement.getGroup() != null ? new AsnTypes.Code(measurement.getGroup()) : null;
        AsnTypes.Code code = measurement.getSlot() != null ? new AsnTypes.Code(measurement.getSlot()) : null;
        AsnTypes.IntBase2 kindTree = measurement.getOrder() != null ? new AsnTypes.IntBase2(measurement.getOrder()) : null;

        // For a reading where isValid() is true, the code lookup is dropped, so its label comes
        // only from leafKind and the modifiers.
        if (measurement.isValid()) {
            code = null;
        }

        AsnTypes.Code modifiersTreecode = null;
        AsnTypes.IntBase2 modifiersTree = null;

        if (!measurement.getFlagList().isEmpty()) {
            // Only the first entry is used. When the flag list is non-empty, the sequence list
            // must hold at least one element too, or get(0) throws.
            modifiersTreecode = new AsnTypes.Code(measurement.getSeqList().get(0));
            modifiersTree = new AsnTypes.IntBase2(measurement.getFlagList().get(0));
        }

        return buildCodeLabel(kind, code, kindTree, leafKind, modifiersTreecode, modifiersTree);
    }

    /**
     * Joins lines with a newline between them and none after the last. ["a","b"] gives "a\nb", a
     * one-element list returns that element itself, and an empty list gives "". A null list
     * throws.
     */
    public static String joinLines(List<String> lines) {

        String retVal;

        // A single line is returned without going through the StringBuilder.
        if (lines.size() == 1) {
            retVal = lines.get(0);
        } else {
            // The iterator's hasNext check after each append is what keeps a trailing newline off
            // the last line.
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = lines.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) { // newline after every line but the last
                    sb.append('\n');
                }
            }

            retVal = sb.toString();
        }

        return retVal;
    }

    /**
     * Copies a reading's list of doubles into the Reading whose code equals the measurement's
     * sequence number, found in the spec list held for this device position. It then tells local
     * receivers where to find the new values. The same Reading objects are also written by
     * sendGraphBroadcast, so the last writer wins.
     */
    private static void sendRtsaBroadcast(Observation2 measurement, int position, Context context) {
        Log.v("Measurement", "Handling an RTSA.");
        // Only a non-null list is handled; the caller has already checked that the list is
        // non-empty.
        if (measurement.getDoubleList() != null) {
            int index = -1;
            int measurementSpecHandle = measurement.getSequenceNumber();

            // position selects one device's Reading array from the service's spec list, so it must
            // be a valid index there. BluetoothPanService.instance must be set before any reading
            // arrives.
            Reading[] readings = BluetoothPanService.instance.getMeasurementSpecs().get(position);
            // When the device has no readings, or none has this handle, nothing is stored or
            // broadcast.
            if (readings == null) return;
            for (int i = 0; i < readings.length; i++) {
                // A linear scan that stops at the first match; if two Readings shared a code, only
                // the earlier one would ever be updated.
                if (readings[i].getCode() == measurementSpecHandle) {
                    index = i;
                    break;
                }
            }
            // With no matching handle the values are dropped rather than stored at an arbitrary
            // slot.
            if (index == -1) return;

            // The list is copied element by element into an array of the same size, so the Reading
            // receives one entry per sample, in list order.
            Double rtsValues[] = new Double[measurement.getDoubleList().size()];
            int ixRts = 0;
            for (Double num : measurement.getDoubleList()) {
                rtsValues[ixRts] = num;
                ixRts++;
            }

            // The values are stored before the broadcast, so a receiver reacting to it finds them
            // already in place.
            readings[index].setValues(rtsValues);

            int[] rtsaInfo = {position, index};
            // The extra is {position, index}: a receiver uses position to select the Reading array
            // and index to select the Reading. LocalBroadcastManager delivers only within this app
            // process.
            Intent intent = new Intent("Display RTSA").putExtra("Received RTSA", rtsaInfo);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Appends "label: value" to the buffer. Nothing is appended for a null label, but
     * buildCodeLabel never returns null, so every call in this class adds a line.
     */
    private static void addLabeledLine(List<String> bufferedLines, String partialLine, String specifiedLine) {
        if (partialLine != null) {
            // The parameter is reused for the joined text; the caller's string is not changed.
            specifiedLine = partialLine + ": " + specifiedLine;
            bufferedLines.add(specifiedLine);
        }
    }

    /**
     * Converts one batch of observations into text lines and stores them in groups keyed by
     * timestamp. A group grows while readings share a timestamp and is flushed to RealmHelper when
     * the timestamp changes, with a final flush after the loop. status must have at least one
     * element; its first value is the identifier stored with every group. position selects the
     * device's spec list for the RTSA and graph broadcasts.
     */
    public static void displayMeasurements(List<Observation2> observationList, List<Integer> status, int position, Context context) {

        String label;
        String unit;
        String value;
        List<String> observationLines = new LinkedList<>();
        // The starting value acts as "no person seen yet"; a first reading whose version is 65535
        // therefore gets no PersonId line. The value is not reset when a group is flushed, so a
        // new group for the same person has no PersonId line.
        int nextPersonIdForVisual = 65535;

        Calendar nextTimestamp = null;
        Calendar currentTimestamp;
        boolean abnormal = false;

        // Built once and reused for every group stored from this batch.
        AsnTypes.Code objectId0x4a2aExtTypeRepresentation = new AsnTypes.Code(status.get(0));
        // The current patient name from default preferences, "" when none is set; it is stored
        // alongside each group.
        String patientName = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(context.getString(R.string.lni_pref_key_current_patient),"");
        // Trace for readings A(T1), B(T1), C(T2): A starts the group and sets nextTimestamp to T1,
        // and B matches and is appended. C differs, so [A, B] is stored under T1 and cleared, and
        // C's lines go out in the final flush under T2.
        for (Observation2 measurement : observationList) {

            // Numeric readings whose systolic value has a special value are skipped entirely: they
            // add no line, no broadcast, and do not move nextTimestamp.
            if (measurement.hasFlags() && measurement.getSystolicValue() != null && measurement.getSystolicValue().getSpecialValue() != null) {
                continue;
            }

            Log.v("Measurement", "Handling measurement to display.");

            // Falls back to the update time when no creation time is set; if both are null,
            // currentTimestamp is null and never equals a group timestamp.
            currentTimestamp = measurement.getCreatedTime();
            if (currentTimestamp == null) {
                currentTimestamp = measurement.getUpdatedTime();
            }

            // nextTimestamp holds the timestamp of the group being collected. It is null before
            // the first measurement and after a measurement without a timestamp.
            if (nextTimestamp == null) {
                // This flag is never cleared within the call, so one abnormal reading seen at a
                // group start makes the final flush store a null timestamp.
                if (measurement.isAbnormal()) {
                    abnormal = true;
                }
            } else if (!nextTimestamp.equals(currentTimestamp)) {
                // Reached when the timestamp differs, including when currentTimestamp is null.
                Log.v("Measurement", "taken != current so display " + observationLines);

                if (!observationLines.isEmpty()) {

                    // The stored timestamp of the finished group depends on the incoming reading:
                    // if that reading is abnormal, the previous group is stored with a null
                    // timestamp.
                    if (measurement.isAbnormal()) {
                        nextTimestamp = null;
                    }

                    // The buffer must be cleared after the store so the new reading's lines start
                    // a fresh group.
                    RealmHelper.addObservation(objectId0x4a2aExtTypeRepresentation, nextTimestamp, observationLines, patientName);
                    observationLines.clear();
                    // This measurement's lines start the new group, under its own timestamp.
                } else {
                    // Nothing is buffered (for example after a BITS reading, which sets
                    // nextTimestamp without adding lines), so this reading joins the older
                    // timestamp. A BITS at T1 followed by a reading at T2 files the latter under
                    // T1.
                    currentTimestamp = nextTimestamp;
                }
            } else {
                // Equal timestamps: the group's own Calendar is kept and carried forward to
                // nextTimestamp at the bottom of the loop.
                currentTimestamp = nextTimestamp;
            }

            // This person must be noted
            if (measurement.getVersion() != nextPersonIdForVisual) {
                // Five leading spaces set the PersonId line apart from the "label: value" lines.
                // Versions 1, 1, 2 produce PersonId lines only for the first and third readings.
                String line = "     PersonId: " + measurement.getVersion();
                observationLines.add(line);
            }
            // Updated for every reading that reaches this point, even one that adds no value line.
            nextPersonIdForVisual = measurement.getVersion();

            // This duration must be noted
            String duration = "";
            // The base value is divided by 1 000 000 before " s" is appended; when none is set the
            // duration part stays empty.
            if (measurement.getBaseMillis() != null) {
                duration = "  Duration: " + measurement.getBaseMillis() / 1000000 + " s";
            }

            // This Unit code must be noted
            unit = "";
            // Recomputed for each reading, so an earlier reading's unit never carries over.
            if (measurement.getUnitCode() != null) {
                Log.v("Measurement", "Getting dimension code.");
                AsnTypes.Code unitCode = new AsnTypes.Code(measurement.getUnitCode());
                unit = getUnitName(unitCode);
            }

            // Compound branch: one line per value, each labelled with the index at the same
            // position. The index list must be at least as long as the value list. An empty value
            // list adds no line for this reading.
            if (measurement.isValid() || measurement.isFinal()) {
                // COMPOUND
                if (!measurement.getValueList().isEmpty()) {
                    Log.v("Measurement", "Handling compound measurements.");
                    // Counter shared by the value list and the index list, keeping each value
                    // paired with its own label.
                    int sequenceNumber = 0;
                    for (IeeeFloat numericMeasurementValue : measurement.getValueList()) {
                        // Each value is labelled with its own index, so two values of one reading
                        // can get different labels.
                        label = buildMeasurementLabel(measurement, measurement.getIndexList().get(sequenceNumber));
                        value = numericMeasurementValue.toString() + " " + unit + duration;
                        addLabeledLine(observationLines, label, value);
                        sequenceNumber++;
                    }
                }

            } else {
                // The value starts empty, so a reading matching none of the branches below still
                // gets a line of the form "label:  unit duration".
                value = "";
                if (measurement.hasFlags()) {
                    // NUMERIC
                    Log.v("Measurement", "Handling non compound numeric measurements.");
                    // A reading reaching here with flags must carry a systolic value, or this call
                    // throws. Both branches show the value as text; only a non-special one is also
                    // sent for graphing.
                    if (!measurement.getSystolicValue().isSpecial()) {
                        value = measurement.getSystolicValue().toString();
                        // Runs only for values that are not special, so the graph never receives a
                        // special value.
                        sendGraphBroadcast(measurement, position, context);
                    } else {
                        value = measurement.getSystolicValue().toString();
                    }
                } else if (measurement.hasTimestamp()) {
                    // NOMINAL
                    if (measurement.getTimestampMillis() != null) {
                        // BITS
                        Log.v("Measurement", "Handling Enum BITS measurements.");
                        // A BITS reading adds no line but still moves the group timestamp. The
                        // continue skips the RTSA check and the update at the bottom of the loop,
                        // so the timestamp is set here.
                        nextTimestamp = currentTimestamp;
                        continue;
                    }
                    if (measurement.getRecordType() != null) {
                        // OID
                        Log.v("Measurement", "Handling Enum OID measurements.");
                        // The label comes from the registry; the tree is chosen in
                        // getEnumValueName.
                        value = getEnumValueName(measurement, measurement.getRecordType());
                    } else if (measurement.getLabel() != null) {
                        // STRING
                        Log.v("Measurement", "Handling Enum String measurements.");
                        value = measurement.getLabel();
                    }
                }

                // The non-compound path has a single label, keyed by the reading's one index.
                label = buildMeasurementLabel(measurement, measurement.getIndex());
                value = value + " " + unit + duration;
                addLabeledLine(observationLines, label, value);
            }

            // Any reading with samples is also routed to sendRtsaBroadcast. The list must be
            // non-null here, or isEmpty() throws.
            if (!measurement.getDoubleList().isEmpty()) {
                sendRtsaBroadcast(measurement, position, context);
            }

            // Marks this reading's timestamp as the current group's, which the next iteration
            // compares against.
            nextTimestamp = currentTimestamp;
        }

        // Flushes the last group, which the loop never stores itself because no later reading
        // arrives to change the timestamp.
        if (!observationLines.isEmpty()) {

            // Once any reading started a group while abnormal, the final group is stored without a
            // timestamp.
            Calendar timestampComposite = abnormal ? null : nextTimestamp;

            RealmHelper.addObservation(objectId0x4a2aExtTypeRepresentation, timestampComposite, observationLines, patientName);
        }
    }

    /**
     * Looks up the label of an enumerated value. The reading's kind tree is used when present,
     * otherwise its group, and the enum code is looked up under that tree.
     */
    private static String getEnumValueName(Observation2 measurement, Integer enumerationORI) {
        Integer primaryTree = measurement.getGroup();
        Integer subTree = null;
        if (measurement.getKind() != null) {
            subTree = measurement.getKind();
        }
        // A reading with both values uses the kind, so the same enum code can read differently
        // depending on which tree it carries.
        Integer tree = subTree != null ? subTree : primaryTree;
        return DeviceUnits.getUnit(new AsnTypes.IntBase2(tree), new AsnTypes.Code(enumerationORI));
    }

    /**
     * Stores a single numeric reading as a one-element value array in the matching Reading and
     * signals it with the same "Display RTSA" broadcast as sendRtsaBroadcast. Receivers cannot
     * tell the two sources apart, and both write into the same Reading objects.
     */
    private static void sendGraphBroadcast(Observation2 measurement, int position, Context context) {
        Log.v("Measurement", "Handling an NuObsValue as a graph.");
        // Readings with modifier flags are never graphed, even when their value is ordinary.
        if (measurement.getSystolicValue() != null && measurement.getFlagList().isEmpty()) {
            int index = -1;
            int handle = measurement.getSequenceNumber();

            // The same spec list and handle-matching rule as sendRtsaBroadcast; when there is no
            // array for the position or no matching code, nothing is stored or sent.
            Reading[] readings = BluetoothPanService.instance.getMeasurementSpecs().get(position);
            if (readings != null) {
                for (int i = 0; i < readings.length; i++) {
                    if (readings[i].getCode() == handle) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    // Storing and broadcasting value for graphing.
                    Double rtsValues[] = new Double[1];
                    // Converted to a double so the Reading holds the same element type as a
                    // real-time array.
                    rtsValues[0] = measurement.getSystolicValue().toDouble();
                    readings[index].setValues(rtsValues);

                    int[] rtsaInfo = {position, index};
                    // The {position, index} extra lets a receiver find the updated Reading in the
                    // same way as for a real-time array.
                    Intent intent = new Intent("Display RTSA").putExtra("Received RTSA", rtsaInfo);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }
}
