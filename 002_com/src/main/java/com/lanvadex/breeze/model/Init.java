/*
 * Forces each listed model class to be initialized by constructing one throwaway instance of it.
 * This way the static field and enum definitions that each class builds in its initializers exist
 * before other code relies on them. The single init method holds the whole sequence, and none of
 * the created objects is kept.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.ActionDispatcher;

import org.apache.log4j.Logger;

public class Init extends ActionDispatcher {
    private final static Logger logger = Logger.getLogger(Init.class);

    /**
     * Java runs a class's static initializers before its first instance is created, so each new
     * expression here matters only for that side effect. Every constructor called takes no
     * arguments, and each instance is dropped at once.
     */
    protected void init() throws Exception {
        new AccessKey();
        new Account();
        new AccountFeature();
        new AccountPermission();
        new AccountSharedSecret();
        new AccountTOS();
        new Acl();
        new AclEntry();
        new AclField();
        new AclMultiField();
        new AclQuota();
        new AclQuotaHistory();
        new AclTeleProvider();
        new Action();
        new ActionPrincipalStatus();
        new Asset();
        new AssetHost();
        new AssetInteraction();
        new CQTemplate();
        new CurrentTranscript();
        new CurrentTranscriptInteraction();
        new EmailAliasGroup();
        new EventDetail();
        new Field();
        new FieldName();
        new GroupMember();
        new Host();
        new LearningPath();
        new Permission();
        new Preferences();
        new Principal();
        new ProductNotification();
        new ResumeData();
        new Sco();
        new ScoActiveHost();
        new ScoAsset();
        new ScoReceipt();
        new ScoShortcut();
        new ServiceHost();
        new Session();
        new Tag();
        new TagGroup();
        new TeleDialInInfo();
        new TeleProfileConfNumber();
        new TeleProvider();
        new TeleProviderConfNumber(); 
        new TeleProviderField();
        new TeleProviderSetting();
        new TeleUserProfile();
        new Transcript();
        new TranscriptInteraction();
        new Tree();
        new User();
        new UserProductNotification();
        
        //IDP Fields view
        new IDPField(); 
    }
}
