package com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the generated package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _Extension_QNAME = new QName("", "Extension");
	private final static QName _AreaCode_QNAME = new QName("", "AreaCode");
	private final static QName _CountryCode_QNAME = new QName("", "CountryCode");
	private final static QName _LocalNumber_QNAME = new QName("", "LocalNumber");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ArkaToMainConference }
	 * 
	 */
	public ArkaToMainConference createArkaToMainConference() {
		// A JAXBContext built from this package name finds the message classes through these
		// create methods. A message class with no method here is unknown to such a context unless
		// it is given in some other way. Each call constructs a new, independent instance and
		// nothing is shared.
		return new ArkaToMainConference();
	}

	/**
	 * Create an instance of {@link ArkaRspHoldOn }
	 * 
	 */
	public ArkaRspHoldOn createArkaRspHoldOn() {
		return new ArkaRspHoldOn();
	}

	/**
	 * Create an instance of {@link ArkaRspLockConference }
	 * 
	 */
	public ArkaRspLockConference createArkaRspLockConference() {
		return new ArkaRspLockConference();
	}

	/**
	 * Create an instance of {@link ArkaNotifyTalkInd }
	 * 
	 */
	public ArkaNotifyTalkInd createArkaNotifyTalkInd() {
		return new ArkaNotifyTalkInd();
	}

	/**
	 * Create an instance of {@link ArkaRspMute }
	 * 
	 */
	public ArkaRspMute createArkaRspMute() {
		return new ArkaRspMute();
	}

	/**
	 * Create an instance of {@link ArkaStopRecordingConference }
	 * 
	 */
	public ArkaStopRecordingConference createArkaStopRecordingConference() {
		return new ArkaStopRecordingConference();
	}

	/**
	 * Create an instance of {@link ArkaUnMute }
	 * 
	 */
	public ArkaUnMute createArkaUnMute() {
		return new ArkaUnMute();
	}

	/**
	 * Create an instance of {@link ArkaDisableTalkIndicator }
	 * 
	 */
	public ArkaDisableTalkIndicator createArkaDisableTalkIndicator() {
		return new ArkaDisableTalkIndicator();
	}

	/**
	 * Create an instance of {@link ArkaHoldOffAll }
	 * 
	 */
	public ArkaHoldOffAll createArkaHoldOffAll() {
		return new ArkaHoldOffAll();
	}

	/**
	 * Create an instance of {@link ArkaMute }
	 * 
	 */
	public ArkaMute createArkaMute() {
		return new ArkaMute();
	}

	/**
	 * Create an instance of {@link ArkaGetNotifications }
	 * 
	 */
	public ArkaGetNotifications createArkaGetNotifications() {
		return new ArkaGetNotifications();
	}

	/**
	 * Create an instance of {@link ArkaStartRecordingConference }
	 * 
	 */
	public ArkaStartRecordingConference createArkaStartRecordingConference() {
		return new ArkaStartRecordingConference();
	}

	/**
	 * Create an instance of {@link ArkaLockConference }
	 * 
	 */
	public ArkaLockConference createArkaLockConference() {
		return new ArkaLockConference();
	}

	/**
	 * Create an instance of {@link ArkaRspSubscribeConference }
	 * 
	 */
	public ArkaRspSubscribeConference createArkaRspSubscribeConference() {
		return new ArkaRspSubscribeConference();
	}

	/**
	 * Create an instance of {@link ArkaRspUnSubscribeConference }
	 * 
	 */
	public ArkaRspUnSubscribeConference createArkaRspUnSubscribeConference() {
		return new ArkaRspUnSubscribeConference();
	}

	/**
	 * Create an instance of {@link ArkaRspGetNotifications }
	 * 
	 */
	public ArkaRspGetNotifications createArkaRspGetNotifications() {
		return new ArkaRspGetNotifications();
	}

	/**
	 * Create an instance of {@link ArkaNotifyConferenceArrival }
	 * 
	 */
	public ArkaNotifyConferenceArrival createArkaNotifyConferenceArrival() {
		return new ArkaNotifyConferenceArrival();
	}

	/**
	 * Create an instance of {@link ArkaNotifyConferenceChange }
	 * 
	 */
	public ArkaNotifyConferenceChange createArkaNotifyConferenceChange() {
		return new ArkaNotifyConferenceChange();
	}

	/**
	 * Create an instance of {@link ArkaNotifyConferenceClose }
	 * 
	 */
	public ArkaNotifyConferenceClose createArkaNotifyConferenceClose() {
		return new ArkaNotifyConferenceClose();
	}

	/**
	 * Create an instance of {@link ArkaNotifyUserEnter }
	 * 
	 */
	public ArkaNotifyUserEnter createArkaNotifyUserEnter() {
		return new ArkaNotifyUserEnter();
	}

	/**
	 * Create an instance of {@link ArkaNotifyUserChange }
	 * 
	 */
	public ArkaNotifyUserChange createArkaNotifyUserChange() {
		return new ArkaNotifyUserChange();
	}

	/**
	 * Create an instance of {@link ArkaNotifyUserLeave }
	 * 
	 */
	public ArkaNotifyUserLeave createArkaNotifyUserLeave() {
		return new ArkaNotifyUserLeave();
	}

	/**
	 * Create an instance of {@link ArkaNotifyMFDigits }
	 * 
	 */
	public ArkaNotifyMFDigits createArkaNotifyMFDigits() {
		return new ArkaNotifyMFDigits();
	}

	/**
	 * Create an instance of {@link ArkaRspOk }
	 * 
	 */
	public ArkaRspOk createArkaRspOk() {
		return new ArkaRspOk();
	}

	/**
	 * Create an instance of {@link ArkaRspKeepAlive }
	 * 
	 */
	public ArkaRspKeepAlive createArkaRspKeepAlive() {
		return new ArkaRspKeepAlive();
	}

	/**
	 * Create an instance of {@link ArkaToSubConference }
	 * 
	 */
	public ArkaToSubConference createArkaToSubConference() {
		return new ArkaToSubConference();
	}

	/**
	 * Create an instance of {@link ArkaRspNok }
	 * 
	 */
	public ArkaRspNok createArkaRspNok() {
		return new ArkaRspNok();
	}

	/**
	 * Create an instance of {@link ArkaDropAll }
	 * 
	 */
	public ArkaDropAll createArkaDropAll() {
		return new ArkaDropAll();
	}

	/**
	 * Create an instance of {@link ArkaTrans }
	 * 
	 */
	public ArkaTrans createArkaTrans() {
		return new ArkaTrans();
	}

	/**
	 * Create an instance of {@link ArkaSubscribeConference }
	 * 
	 */
	public ArkaSubscribeConference createArkaSubscribeConference() {
		return new ArkaSubscribeConference();
	}

	/**
	 * Create an instance of {@link ArkaRspUnMute }
	 * 
	 */
	public ArkaRspUnMute createArkaRspUnMute() {
		return new ArkaRspUnMute();
	}

	/**
	 * Create an instance of {@link ArkaMuteAll }
	 * 
	 */
	public ArkaMuteAll createArkaMuteAll() {
		return new ArkaMuteAll();
	}

	/**
	 * Create an instance of {@link ArkaRspMuteAll }
	 * 
	 */
	public ArkaRspMuteAll createArkaRspMuteAll() {
		return new ArkaRspMuteAll();
	}

	/**
	 * Create an instance of {@link ArkaUnMuteAll }
	 * 
	 */
	public ArkaUnMuteAll createArkaUnMuteAll() {
		return new ArkaUnMuteAll();
	}

	/**
	 * Create an instance of {@link ArkaRspUnMuteAll }
	 * 
	 */
	public ArkaRspUnMuteAll createArkaRspUnMuteAll() {
		return new ArkaRspUnMuteAll();
	}

	/**
	 * Create an instance of {@link ArkaHoldOn }
	 * 
	 */
	public ArkaHoldOn createArkaHoldOn() {
		return new ArkaHoldOn();
	}

	/**
	 * Create an instance of {@link ArkaHoldOnAll }
	 * 
	 */
	public ArkaHoldOnAll createArkaHoldOnAll() {
		return new ArkaHoldOnAll();
	}

	/**
	 * Create an instance of {@link ArkaRspHoldOnAll }
	 * 
	 */
	public ArkaRspHoldOnAll createArkaRspHoldOnAll() {
		return new ArkaRspHoldOnAll();
	}

	/**
	 * Create an instance of {@link ArkaHoldOff }
	 * 
	 */
	public ArkaHoldOff createArkaHoldOff() {
		return new ArkaHoldOff();
	}

	/**
	 * Create an instance of {@link ArkaRspHoldOff }
	 * 
	 */
	public ArkaRspHoldOff createArkaRspHoldOff() {
		return new ArkaRspHoldOff();
	}

	/**
	 * Create an instance of {@link ArkaRspHoldOffAll }
	 * 
	 */
	public ArkaRspHoldOffAll createArkaRspHoldOffAll() {
		return new ArkaRspHoldOffAll();
	}

	/**
	 * Create an instance of {@link ArkaCallout }
	 * 
	 */
	public ArkaCallout createArkaCallout() {
		return new ArkaCallout();
	}

	/**
	 * Create an instance of {@link PhoneNum }
	 * 
	 */
	public PhoneNum createPhoneNum() {
		// Returns a PhoneNum whose part list is empty until first accessed. Parts are added as the
		// JAXBElements made by createCountryCode, createAreaCode, createLocalNumber and
		// createExtension.
		return new PhoneNum();
	}

	/**
	 * Create an instance of {@link ArkaRspCallout }
	 * 
	 */
	public ArkaRspCallout createArkaRspCallout() {
		return new ArkaRspCallout();
	}

	/**
	 * Create an instance of {@link ArkaDrop }
	 * 
	 */
	public ArkaDrop createArkaDrop() {
		return new ArkaDrop();
	}

	/**
	 * Create an instance of {@link ArkaRspDrop }
	 * 
	 */
	public ArkaRspDrop createArkaRspDrop() {
		return new ArkaRspDrop();
	}

	/**
	 * Create an instance of {@link ArkaRspDropAll }
	 * 
	 */
	public ArkaRspDropAll createArkaRspDropAll() {
		return new ArkaRspDropAll();
	}

	/**
	 * Create an instance of {@link ArkaUnLockConference }
	 * 
	 */
	public ArkaUnLockConference createArkaUnLockConference() {
		return new ArkaUnLockConference();
	}

	/**
	 * Create an instance of {@link ArkaRspUnLockConference }
	 * 
	 */
	public ArkaRspUnLockConference createArkaRspUnLockConference() {
		return new ArkaRspUnLockConference();
	}

	/**
	 * Create an instance of {@link ArkaRspStartRecordingConference }
	 * 
	 */
	public ArkaRspStartRecordingConference createArkaRspStartRecordingConference() {
		return new ArkaRspStartRecordingConference();
	}

	/**
	 * Create an instance of {@link ArkaRspStopRecordingConference }
	 * 
	 */
	public ArkaRspStopRecordingConference createArkaRspStopRecordingConference() {
		return new ArkaRspStopRecordingConference();
	}

	/**
	 * Create an instance of {@link ArkaPauseRecordingConference }
	 * 
	 */
	public ArkaPauseRecordingConference createArkaPauseRecordingConference() {
		return new ArkaPauseRecordingConference();
	}

	/**
	 * Create an instance of {@link ArkaRspPauseRecordingConference }
	 * 
	 */
	public ArkaRspPauseRecordingConference createArkaRspPauseRecordingConference() {
		return new ArkaRspPauseRecordingConference();
	}

	/**
	 * Create an instance of {@link ArkaEnableTalkIndicator }
	 * 
	 */
	public ArkaEnableTalkIndicator createArkaEnableTalkIndicator() {
		return new ArkaEnableTalkIndicator();
	}

	/**
	 * Create an instance of {@link ArkaRspEnableTalkIndicator }
	 * 
	 */
	public ArkaRspEnableTalkIndicator createArkaRspEnableTalkIndicator() {
		return new ArkaRspEnableTalkIndicator();
	}

	/**
	 * Create an instance of {@link ArkaRspDisableTalkIndicator }
	 * 
	 */
	public ArkaRspDisableTalkIndicator createArkaRspDisableTalkIndicator() {
		return new ArkaRspDisableTalkIndicator();
	}

	/**
	 * Create an instance of {@link ArkaRspToSubConference }
	 * 
	 */
	public ArkaRspToSubConference createArkaRspToSubConference() {
		return new ArkaRspToSubConference();
	}

	/**
	 * Create an instance of {@link ArkaRspToMainConference }
	 * 
	 */
	public ArkaRspToMainConference createArkaRspToMainConference() {
		return new ArkaRspToMainConference();
	}

	/**
	 * Create an instance of {@link ArkaUnSubscribeConference }
	 * 
	 */
	public ArkaUnSubscribeConference createArkaUnSubscribeConference() {
		// The returned message has every field null. MessageId and ConfId must be set before
		// marshalling for the output to meet the schema.
		return new ArkaUnSubscribeConference();
	}

	/**
	 * Create an instance of {@link ArkaKeepAlive }
	 * 
	 */
	public ArkaKeepAlive createArkaKeepAlive() {
		return new ArkaKeepAlive();
	}

	/**
	 * Create an instance of {@link ArkaRspAuthenticate }
	 * 
	 */
	public ArkaRspAuthenticate createArkaRspAuthenticate() {
		return new ArkaRspAuthenticate();
	}

	/**
	 * Create an instance of {@link ArkaRspGetServer }
	 * 
	 */
	public ArkaRspGetServer createArkaRspGetServer() {
		return new ArkaRspGetServer();
	}

	/**
	 * Create an instance of {@link ArkaAuthenticate }
	 * 
	 */
	public ArkaAuthenticate createArkaAuthenticate() {
		return new ArkaAuthenticate();
	}

	/**
	 * Create an instance of {@link ArkaGetServer }
	 * 
	 */
	public ArkaGetServer createArkaGetServer() {
		return new ArkaGetServer();
	}

	/**
	 * Create an instance of {@link ArkaRspError }
	 * 
	 */
	public ArkaRspError createArkaRspError() {
		return new ArkaRspError();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "Extension")
	public JAXBElement<String> createExtension(String value) {
		// Wraps the text as an Extension part for PhoneNum. All four part types carry a String, so
		// this element's name is the only thing that tells the parts apart.
		return new JAXBElement<String>(_Extension_QNAME, String.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "AreaCode")
	public JAXBElement<String> createAreaCode(String value) {
		// Wraps the text as an AreaCode part. The name comes from _AreaCode_QNAME, not from the
		// annotation.
		return new JAXBElement<String>(_AreaCode_QNAME, String.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "CountryCode")
	public JAXBElement<String> createCountryCode(String value) {
		// Wraps the text as a CountryCode part, named by _CountryCode_QNAME.
		return new JAXBElement<String>(_CountryCode_QNAME, String.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "LocalNumber")
	public JAXBElement<String> createLocalNumber(String value) {
		// Wraps the text as a LocalNumber part, named by _LocalNumber_QNAME.
		return new JAXBElement<String>(_LocalNumber_QNAME, String.class, null,
				value);
	}

}
