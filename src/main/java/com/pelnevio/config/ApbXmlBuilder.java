package com.pelnevio.config;

import java.util.List;

/**
 * Class to build an APB XML file.
 * 
 * toXml() generates the XML, returning it in a String.
 * 
 * Example:
 * <code>
 * ApbXmlBuilder builder  = new ApbXmlBuilder();
 * List           services= new ArrayList<String>();
 * services.add("WEIGHT");
 * services.add("BPM");
 * services.add("THERMOMETER");
 * services.add("SIMPLE_HL7");
 * 
 * builder.setSupportedMechanisms(services);
 * builder.setSmsEnabled(true);
 * builder.setSmsParameters(msisdn, dstPort, appId);
 * 
 * String apbXml = builder.toXml();
 * </code>
 * 
 * Note that if a method is not called, the values are left as defaults.
 */
public class ApbXmlBuilder 
{
    /**
     * Every field defaults to empty, so an element that was never set is written with no content.
     */
    private String supportedMechanism = "";
    private String msisdn             = "";
    private String smsHeaderDstPort   = "";
    private String smsApplicationId   = "";
    private String shoulderTapMechanism = "";
    
    public ApbXmlBuilder() { }
    
    /**
     * Build the XML APB file.
     * 
     * @return The complete XML as a string.
     */
    public String toXml() 
    {
        String xml = "";
        String temp;

        // The element order is fixed: supportedMH, exchangeMechanism, shoulderTapMechanism, then
        // the SMS block. Values are inserted without escaping, so they must already be valid XML
        // text.
        String header =
             "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
             "<tns:APB xmlns:tns=\"http://continuaalliance.org/aps-cdc\" " +
             "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
             "xsi:schemaLocation=\"http://continuaalliance.org/aps-cdc http://www.continuaalliance.org/hData/APS/2013/01/APBConfigResource.xsd\">\n" +
             "  <supportedMH>" + this.supportedMechanism + "</supportedMH>\n" +
             "  <exchangeMechanism>MQTT</exchangeMechanism>\n";
        
        temp = "";
        // The SMS block is written only after setSmsEnabled(true). SMS parameters set without it
        // are kept but not emitted.
        if (this.shoulderTapMechanism.equals("SMS"))
        {
            temp = "  <SMS>\n" +
                   "    <MSISDN>" + this.msisdn + "</MSISDN>\n" +
                   "    <SMSHeaderDstPort>" + this.smsHeaderDstPort + "</SMSHeaderDstPort>\n" +
                   "    <SMSApplicationId>" + this.smsApplicationId + "</SMSApplicationId>\n" +
                   "  </SMS>\n";
        }

        header += "  <shoulderTapMechanism>" + this.shoulderTapMechanism + "</shoulderTapMechanism>\n" + temp;
        
        // Append the last part and return the new APB as a string.
        xml = header + "</tns:APB>";
        return xml;
    }
    
    
    /**
     * Set the data for the SMS shoulder tap. It is only written to the
     * APB config XML when SMS is enabled.
     * @param msisdn The MSISDN for this device on the SMS network.
     * @param dstPort The SMS Header Destination Port.
     * @param appId The SMS Application ID.
     */
    public void setSmsParameters(String msisdn, String dstPort, String appId)
    {
        // Values are stored as given. A null value is written as the text null when SMS is
        // enabled.
        this.msisdn = msisdn;
        this.smsHeaderDstPort = dstPort;
        this.smsApplicationId = appId;
    }
    
    
    /**
     * Set the list of APS service commands mechanism supported by the remote
     * content source. The services are written separated by spaces.
     *
     * @param svcs A List<String> containing all the services to set.
     */
    public void setSupportedMechanisms(List<String> svcs)
    {
        this.supportedMechanism = "";
        
        for (String svc: svcs)
            this.supportedMechanism = this.supportedMechanism + svc + " ";
        // Drops the trailing space, e.g. [WEIGHT, BPM] gives "WEIGHT BPM". An empty list leaves
        // the element empty.
        if (!this.supportedMechanism.isEmpty())
            this.supportedMechanism = this.supportedMechanism.substring(0,this.supportedMechanism.length() - 1);
    }
    
    
    /**
     * Controls whether SMS is used as the shoulder tap mechanism.
     * If this is not set, the shoulder tap mechanism is left empty.
     * 
     * @param state Set to true to set the SMS shoulder tap or false to leave
     *              the shoulder tap mechanism empty.
     */
    public void setSmsEnabled(boolean state) 
    { 
        this.shoulderTapMechanism = (state)? "SMS" : "";
    }
}
