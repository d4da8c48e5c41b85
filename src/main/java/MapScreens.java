/*
 * Builds and drives the map application's menus, forms and lists on the MIDP LCDUI toolkit, and
 * routes their commands through one listener. init creates every command and screen and must run
 * before any show method or commandAction is used. commandAction dispatches on which Displayable
 * fired. It then switches screens, calls into the map screen's world, place store and client, or
 * sets mode and starts a worker thread. run performs the network or polling task chosen by mode,
 * sharing form fields, the search-match arrays and the keepPolling flag with the event thread.
 * Most navigation ends back on the full-screen map canvas with its toolbar marked dirty so it
 * repaints.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One instance is both the command listener for every screen it builds and the Runnable body of
 * each worker thread it starts, so both threads read and write the same fields.
 */
public final class MapScreens
        implements Runnable, CommandListener {
    /**
     * While true, the polling branch of run calls filterPlaces every 500 ms. Handlers set it
     * before starting the worker for the search form and clear it when the form is left, which
     * ends the loop after its next sleep.
     */
    private boolean keepPolling;
    /**
     * Prefix for the map downloads, the request strings built in run and searchOnline, and the
     * place deletion in PlaceStore. Requests are formed by plain concatenation, such as this value
     * followed by "?act=feedback&value=...", so the value must end with the path separator itself.
     */
    public static String baseUrl = "http://203.0.113.10/service/";
    /**
     * Name picked from the download list just before mode 4 starts. run uses it both to build the
     * two file URLs and to name the records they are written to.
     */
    private String mapName;
    private Thread worker;
    /**
     * Parallel to the entries of mapDownloadList and filled by showMapDownloads. A version v is
     * shown as v/100 "." v%100, so 1 reads "0.1" and 205 reads "2.5".
     */
    private int[] mapVersions;
    /**
     * Map sizes in kilobytes, index-aligned with mapDownloadList and mapVersions. They are shown
     * with a "K" suffix in the details alert.
     */
    private int[] mapSizesKb;
    private Form searchForm;
    private Form helpForm;
    public Form statusForm;
    private Form eventForm;
    private Form progressForm;
    private Form onlineSearchForm;
    private Form loginForm;
    private Form registerForm;
    private Form noticeForm;
    private Form sharePlaceForm;
    private Form statusMessageForm;
    private Form userInfoForm;
    private Form findForm;
    private Form resultsForm;
    private Form resultDetailForm;
    private Form addPlaceForm;
    private List savedPlacesList;
    private Form savedPlaceForm;
    private Form voteForm;
    private Form sendToFriendsForm;
    private List receivedPlacesList;
    private Form receivedPlaceForm;
    private Form addFriendForm;
    private Form friendRequestForm;
    private Form profileForm;
    private Form addFriendByIdForm;
    private Form blockForm;
    private Form eventSettingsForm;
    /**
     * Visible match list of searchForm. setPlaces and filterPlaces keep it to at most ten entries,
     * and several handlers read its selected string as the place or street name to act on.
     */
    private ChoiceGroup matchChoice;
    private ChoiceGroup onlineResultsChoice;
    /**
     * Holds one page of online results. Entry i stands for search index page*5+i in the PlaceStore
     * search arrays.
     */
    private ChoiceGroup resultsChoice;
    private ChoiceGroup registerGenderChoice;
    private ChoiceGroup userGenderChoice;
    private ChoiceGroup profileGenderChoice;
    /**
     * Filled in the same order as client.friendNames, so checked index i sends the place to
     * friendNames[i].
     */
    private ChoiceGroup friendsChoice;
    private ChoiceGroup findCategoryChoice;
    private ChoiceGroup shareCategoryChoice;
    /**
     * Ratings "1" to "5" at indices 0 to 4. Votes send the selected index plus one.
     */
    private ChoiceGroup voteChoice;
    private ChoiceGroup eventSourcesChoice;
    private ChoiceGroup eventTypesChoice;
    public List mainMenu;
    private List categoryList;
    private List visibleCategoriesList;
    private List mapDownloadList;
    private List optionsMenu;
    private List mapsList;
    private List settingsList;
    public List onlineMenu;
    private List placesMenu;
    private List categoryPickList;
    private List friendsList;
    private List blockList;
    private List friendsMenu;
    private TextBox feedbackBox;
    private TextField searchField;
    private TextField placeNameField;
    private TextField addressField;
    private TextField onlineQueryField;
    private TextField loginUserField;
    private TextField loginPassField;
    private TextField registerConfirmField;
    private TextField registerGenderField;
    private TextField registerContactField;
    private TextField registerUserField;
    private TextField registerPassField;
    private TextField detailField;
    private TextField findQueryField;
    private TextField statusMessageField;
    private TextField userNameField;
    private TextField userContactField;
    private TextField userMoreField;
    private TextField sendNameField;
    private TextField sendAddressField;
    private TextField sendDetailField;
    private TextField resultNameField;
    private TextField resultDetailField;
    private TextField resultAddressField;
    private TextField resultUserField;
    private TextField resultRatingField;
    private TextField shareNameField;
    private TextField shareAddressField;
    private TextField shareDetailField;
    private TextField friendNameField;
    private TextField friendMessageField;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmPasswordField;
    private TextField profileContactField;
    private TextField receivedSenderField;
    private TextField receivedNameField;
    private TextField receivedDetailField;
    private TextField receivedAddressField;
    private TextField savedNameField;
    private TextField savedDetailField;
    private TextField savedAddressField;
    private TextField voteCommentField;
    private TextField blockNameField;
    private TextField findRadiusField;
    private TextField friendIdField;
    private StringItem helpItem;
    public StringItem statusItem;
    private StringItem eventItem;
    private StringItem progressItem;
    private StringItem noticeItem;
    private StringItem requestNameItem;
    private StringItem requestMessageItem;
    private StringItem requestTitleItem;
    private Alert alert;
    private Command cmdCancel;
    private Command cmdBack;
    private Command cmdOk;
    private Command cmdSelect;
    private Command cmdOpen;
    private Command cmdDelete;
    private Command cmdDetails;
    private Command cmdDownload;
    private Command cmdClose;
    private Command cmdEdit;
    private Command cmdShowOnMap;
    private Command cmdDone;
    private Command cmdSearch;
    private Command cmdNext;
    private Command cmdPrevious;
    private Command cmdLogin;
    private Command cmdRegister;
    private Command cmdAddFriend;
    private Command cmdVote;
    private Command cmdBlock;
    private Command cmdSms;
    /**
     * Chooses the task run performs and gates some handlers. 1 marks street search, 2 marks
     * category browsing (checked by handleCategoryCommand), and 4 to 12 are worker tasks. run
     * resets it to 0 after a task finishes.
     */
    private byte mode;
    /**
     * Screen that restoreDisplay switches back to. It is set by showProgress, showInfo and
     * showNoticeForm.
     */
    private Displayable returnDisplayable;
    private AppMidlet midlet;
    private Display display;
    private GameScreen screen;
    /**
     * Text seen by the previous filterPlaces call. Keeping it lets the poller rebuild the match
     * list only when the user actually changed the search field.
     */
    private String lastSearch;
    /**
     * Non-empty candidate names for the current search. Index-aligned with lowerNames.
     */
    private String[] placeNames;
    /**
     * Normalised, lower-cased copies of placeNames that filterPlaces matches against. Matching is
     * case-insensitive this way.
     */
    private String[] lowerNames;
    /**
     * When non-null, addPlaceForm is editing this existing user place and Done updates it. When
     * null, Done creates a new place.
     */
    private String selectedPlace;
    /**
     * Set when the language entry is cycled. settingsList Done reloads every text and rebuilds the
     * screens only if it is true.
     */
    private boolean languageChanged;
    /**
     * Set by the hint and area toggles. Together with languageChanged it decides whether Done
     * saves the configuration.
     */
    private boolean settingsChanged;
    // Thông tin đăng nhập
    public String account = "test";
    /**
     * 1 while savedPlacesList shows the user's own places; show-on-map there only acts in that
     * mode. 3 is stored when a received place's details are opened.
     */
    private byte listMode;
    /**
     * Tells the vote form where the voted place id comes from. True means the selected online
     * search result; false means the selected saved place.
     */
    private boolean voteFromList;

    static {
        String[] maps = {"tphcm.map", "hanoi.map"};
    }

    /**
     * Only stores the midlet, its Display and the map screen. None of the screens exist until init
     * is called.
     */
    public MapScreens(AppMidlet midlet, GameScreen screen) {
        screen.getHeight();
        listMode = 0;
        this.midlet = midlet;
        this.display = midlet.getDisplay();
        this.screen = screen;
    }

    /**
     * Assigns a fresh object to every command, list, form and item field and re-points
     * NetUtil.progressItem. Calling it again, as settings Done does after a language change,
     * rebuilds all screens with the current Texts strings. Entered text and selections are lost,
     * and onlineMenu is back to its two logged-out entries.
     */
    public final void init() {
        // commandAction compares commands by reference, so handlers only recognise these exact
        // objects. The types CANCEL, BACK, OK and SCREEN only hint where the device places them.
        cmdCancel = new Command(Texts.cancel, Command.CANCEL, 1);
        cmdBack = new Command(Texts.back, Command.BACK, 1);
        cmdOk = new Command(Texts.ok, Command.OK, 1);
        cmdClose = new Command(Texts.close, Command.OK, 1);
        cmdSelect = new Command(Texts.select, Command.OK, 1);
        cmdDone = new Command(Texts.done, Command.OK, 1);
        cmdOpen = new Command(Texts.open, Command.SCREEN, 1);
        cmdDelete = new Command(Texts.delete, Command.SCREEN, 1);
        cmdEdit = new Command(Texts.edit, Command.SCREEN, 1);
        cmdShowOnMap = new Command(Texts.showOnMap, Command.SCREEN, 1);
        cmdDetails = new Command(Texts.details, Command.SCREEN, 1);
        cmdDownload = new Command(Texts.download, Command.SCREEN, 1);
        new Command(Texts.uploadPlace, Command.SCREEN, 1);
        new Command(Texts.help, Command.SCREEN, 1);
        cmdSearch = new Command(Texts.search, Command.SCREEN, 1);
        cmdNext = new Command(Texts.next, Command.SCREEN, 1);
        cmdLogin = new Command(Texts.login, Command.SCREEN, 1);
        cmdRegister = new Command(Texts.register, Command.SCREEN, 1);
        cmdAddFriend = new Command(Texts.addFriend, Command.SCREEN, 1);
        cmdPrevious = new Command(Texts.previous, Command.SCREEN, 1);
        cmdVote = new Command(Texts.vote, Command.SCREEN, 1);
        cmdBlock = new Command(Texts.blocked, Command.SCREEN, 1);
        cmdSms = new Command(Texts.sms, Command.SCREEN, 1);

        // Entry order is significant: indices 0 to 7 are the cases of the mainMenu switch in
        // commandAction, ending with exit at 7.
        mainMenu = new List(Texts.appTitle, List.IMPLICIT, new String[] {
                    Texts.searchStreet,
                    Texts.searchPlace,
                    Texts.myPlaces,
                    Texts.inbox,
                    Texts.locate,
                    Texts.options,
                    Texts.help,
                    Texts.exitLabel
                }, null);
        mainMenu.addCommand(cmdBack);
        mainMenu.addCommand(cmdSelect);
        mainMenu.setCommandListener(this);

        // Starts with only login and register. expandOnlineMenu appends six more entries after
        // login, so cases 2 to 7 of its switch only become reachable then.
        onlineMenu = new List(Texts.online, List.IMPLICIT, new String[] {
                    Texts.login,
                    Texts.register}, null);
        onlineMenu.addCommand(cmdBack);
        onlineMenu.addCommand(cmdSelect);
        onlineMenu.setCommandListener(this);

        // Indices 0 to 2 are the cases of handleFriendsMenuCommand: friend list, blocked list and
        // profile.
        friendsMenu = new List(Texts.friends, List.IMPLICIT, new String[] {
                    Texts.friendList,
                    Texts.blocked,
                    Texts.profile}, null);
        friendsMenu.addCommand(cmdBack);
        friendsMenu.addCommand(cmdSelect);
        friendsMenu.setCommandListener(this);

        // Index 0 opens an empty addPlaceForm and index 1 lists saved user places, as decided in
        // handlePlacesMenuCommand.
        placesMenu = new List(Texts.myPlaces, List.IMPLICIT, new String[] {
                    Texts.newPlace,
                    Texts.placeList}, null);
        placesMenu.addCommand(cmdBack);
        placesMenu.addCommand(cmdOk);
        placesMenu.setCommandListener(this);

        friendsList = new List(Texts.friendList, List.IMPLICIT);
        friendsList.addCommand(cmdBack);
        friendsList.addCommand(cmdDelete);
        friendsList.addCommand(cmdBlock);
        friendsList.setCommandListener(this);

        blockList = new List(Texts.blocked, List.IMPLICIT);
        blockList.addCommand(cmdBack);
        blockList.addCommand(cmdDelete);
        blockList.setCommandListener(this);

        savedPlacesList = new List(Texts.myPlaces, List.IMPLICIT);
        savedPlacesList.addCommand(cmdBack);
        savedPlacesList.addCommand(cmdDetails);
        savedPlacesList.addCommand(cmdDelete);
        savedPlacesList.addCommand(cmdShowOnMap);
        savedPlacesList.setCommandListener(this);

        receivedPlacesList = new List(Texts.sharedPlaces, List.IMPLICIT);
        receivedPlacesList.addCommand(cmdBack);
        receivedPlacesList.addCommand(cmdDetails);
        receivedPlacesList.addCommand(cmdShowOnMap);
        receivedPlacesList.addCommand(cmdDelete);
        receivedPlacesList.setCommandListener(this);

        // Entries are appended page by page by showResults. It lives on resultsForm.
        resultsChoice = new ChoiceGroup(Texts.placeList, Choice.EXCLUSIVE);
        // The three gender groups share the order male then female. Their selected index is what
        // gets sent or stored as the gender value.
        registerGenderChoice = new ChoiceGroup(Texts.gender, Choice.EXCLUSIVE, new String[] {
                    Texts.male,
                    Texts.female}, null);
        userGenderChoice = new ChoiceGroup(Texts.gender, Choice.EXCLUSIVE, new String[] {
                    Texts.male,
                    Texts.female}, null);
        profileGenderChoice = new ChoiceGroup(Texts.gender, Choice.EXCLUSIVE, new String[] {
                    Texts.male,
                    Texts.female}, null);
        friendsChoice = new ChoiceGroup(Texts.friendsLabel, Choice.MULTIPLE);

        // Category options for the online search. The selected index is sent as a decimal string
        // with each search request.
        findCategoryChoice = new ChoiceGroup(Texts.category, Choice.EXCLUSIVE);
        findCategoryChoice.append(Texts.categoryOption1, null);
        findCategoryChoice.append(Texts.categoryOption2, null);
        findCategoryChoice.append(Texts.categoryOption3, null);
        findCategoryChoice.append(Texts.categoryOption4, null);
        findCategoryChoice.append(Texts.categoryOption5, null);

        // The five vote options are plain digit labels, so the selected index plus one equals the
        // label.
        voteChoice = new ChoiceGroup(Texts.vote, Choice.EXCLUSIVE);
        voteChoice.append("1", null);
        voteChoice.append("2", null);
        voteChoice.append("3", null);
        voteChoice.append("4", null);
        voteChoice.append("5", null);

        // Its two entries become flags 0 and 1 in handleEventSettingsCommand.
        eventSourcesChoice = new ChoiceGroup(Texts.eventSources, Choice.MULTIPLE);
        eventSourcesChoice.append(Texts.eventSource1, null);
        eventSourcesChoice.append(Texts.eventSource2, null);

        // Its five entries become flags 2 to 6 in handleEventSettingsCommand, after the two source
        // flags.
        eventTypesChoice = new ChoiceGroup(Texts.eventTypes, Choice.MULTIPLE);
        eventTypesChoice.append(Texts.eventType1, null);
        eventTypesChoice.append(Texts.eventType2, null);
        eventTypesChoice.append(Texts.eventType3, null);
        eventTypesChoice.append(Texts.eventType4, null);
        eventTypesChoice.append(Texts.eventType5, null);

        // Same category order as the search group. Its selected index goes out as the category of
        // a shared place.
        shareCategoryChoice = new ChoiceGroup(Texts.category, Choice.EXCLUSIVE);
        shareCategoryChoice.append(Texts.categoryOption1, null);
        shareCategoryChoice.append(Texts.categoryOption2, null);
        shareCategoryChoice.append(Texts.categoryOption3, null);
        shareCategoryChoice.append(Texts.categoryOption4, null);
        shareCategoryChoice.append(Texts.categoryOption5, null);

        // Text fields allow at most 120 characters unless created otherwise. Requests built from
        // them can therefore carry up to that much per field.
        onlineQueryField = new TextField(Texts.name, null, 120, TextField.ANY);
        onlineResultsChoice = new ChoiceGroup(Texts.placeList, Choice.EXCLUSIVE);
        searchField = new TextField(Texts.name, null, 120, TextField.ANY);
        placeNameField = new TextField(Texts.name, null, 120, TextField.ANY);
        addressField = new TextField(Texts.address, null, 120, TextField.ANY);
        loginUserField = new TextField(Texts.username, null, 120, TextField.ANY);
        loginPassField = new TextField(Texts.password, null, 120, TextField.PASSWORD);
        registerUserField = new TextField(Texts.username, null, 120, TextField.ANY);
        registerPassField = new TextField(Texts.password, null, 120, TextField.PASSWORD);
        registerConfirmField = new TextField(Texts.confirmPassword, null, 120, TextField.PASSWORD);
        registerGenderField = new TextField(Texts.gender, null, 120, TextField.ANY);
        registerContactField = new TextField(Texts.contact, null, 120, TextField.ANY);
        detailField = new TextField(Texts.description, null, 120, TextField.ANY);
        shareNameField = new TextField(Texts.name, null, 120, TextField.ANY);
        shareAddressField = new TextField(Texts.address, null, 120, TextField.ANY);
        shareDetailField = new TextField(Texts.description, null, 120, TextField.ANY);
        findQueryField = new TextField(Texts.keyword, null, 120, TextField.ANY);
        statusMessageField = new TextField(Texts.statusMessage, null, 120, TextField.ANY);
        userNameField = new TextField(Texts.name, null, 120, TextField.ANY);
        userContactField = new TextField(Texts.contact, null, 120, TextField.ANY);
        userMoreField = new TextField(Texts.moreInfo, null, 120, TextField.ANY);
        new TextField(Texts.gender, null, 120, TextField.ANY);
        sendNameField = new TextField(Texts.name, null, 120, TextField.ANY);
        sendAddressField = new TextField(Texts.address, null, 120, TextField.ANY);
        sendDetailField = new TextField(Texts.description, null, 120, TextField.ANY);
        receivedSenderField = new TextField(Texts.sender, null, 120, TextField.ANY);
        resultNameField = new TextField(Texts.name, null, 120, TextField.ANY);
        resultDetailField = new TextField(Texts.description, null, 120, TextField.ANY);
        resultAddressField = new TextField(Texts.address, null, 120, TextField.ANY);
        receivedNameField = new TextField(Texts.name, null, 120, TextField.ANY);
        receivedDetailField = new TextField(Texts.description, null, 120, TextField.ANY);
        receivedAddressField = new TextField(Texts.address, null, 120, TextField.ANY);
        friendNameField = new TextField(Texts.friendName, null, 120, TextField.ANY);
        friendMessageField = new TextField(Texts.message, null, 120, TextField.ANY);
        oldPasswordField = new TextField(Texts.password, null, 120, TextField.PASSWORD);
        newPasswordField = new TextField(Texts.newPassword, null, 120, TextField.PASSWORD);
        confirmPasswordField = new TextField(Texts.confirmPassword, null, 120, TextField.PASSWORD);
        profileContactField = new TextField(Texts.contact, null, 120, TextField.ANY);
        // NUMERIC restricts entry to digits, but getString still returns text, which is passed on
        // as-is.
        findRadiusField = new TextField(Texts.number, null, 120, TextField.NUMERIC);
        this.friendIdField = new TextField(Texts.friendId, null, 120, TextField.NUMERIC);
        savedNameField = new TextField(Texts.name, null, 120, TextField.ANY);
        savedDetailField = new TextField(Texts.description, null, 120, TextField.ANY);
        savedAddressField = new TextField(Texts.address, null, 120, TextField.ANY);
        voteCommentField = new TextField(Texts.address, null, 120, TextField.ANY);
        resultUserField = new TextField(Texts.username, null, 120, TextField.ANY);
        resultRatingField = new TextField(Texts.vote, null, 120, TextField.ANY);
        blockNameField = new TextField(Texts.friendName, null, 120, TextField.ANY);
        matchChoice = new ChoiceGroup(Texts.placeList, Choice.EXCLUSIVE);

        // Created empty; each show method sets their text right before displaying the form that
        // holds them.
        helpItem = new StringItem("", "");
        statusItem = new StringItem("", "");
        eventItem = new StringItem("", "");
        progressItem = new StringItem("", "");
        noticeItem = new StringItem("", "");
        requestNameItem = new StringItem("", "");
        requestMessageItem = new StringItem("", "");
        requestTitleItem = new StringItem(Texts.requestFrom, "");
        // Hands the progress item to NetUtil so network code can change the text shown on
        // progressForm while a download runs.
        NetUtil.progressItem = progressItem;

        // With FOREVER timeout the alert stays until the user dismisses it. The display then moves
        // to whatever displayable was given as its successor in showAlert.
        alert = new Alert(null, null, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);

        // Shared by three flows: a new place, editing an existing one when selectedPlace is set,
        // and a share path chosen by title in commandAction.
        addPlaceForm = new Form(Texts.newPlace, new Item[] {
                    placeNameField,
                    detailField,
                    addressField
                });
        addPlaceForm.addCommand(cmdDone);
        addPlaceForm.addCommand(cmdBack);
        addPlaceForm.setCommandListener(this);

        // Reused for street search, local place search and online places. Handlers decide which
        // one is active by comparing its title reference with Texts.searchStreet,
        // Texts.searchPlace or Texts.onlinePlaces.
        searchForm = new Form(Texts.searchStreet, new Item[] {
                    searchField, matchChoice
                });
        searchForm.addCommand(cmdBack);
        searchForm.addCommand(cmdShowOnMap);
        searchForm.setCommandListener(this);

        loginForm = new Form(Texts.login, new Item[] {
                    loginUserField,
                    loginPassField
                });
        loginForm.addCommand(cmdLogin);
        loginForm.addCommand(cmdBack);
        loginForm.setCommandListener(this);

        registerForm = new Form(Texts.register, new Item[] {
                    registerUserField,
                    registerPassField,
                    registerConfirmField,
                    registerContactField,
                    registerGenderChoice
                });
        registerForm.addCommand(cmdRegister);
        registerForm.addCommand(cmdBack);
        registerForm.setCommandListener(this);

        this.sharePlaceForm = new Form(Texts.onlinePlaces, new Item[] {
                    shareNameField, shareAddressField, shareDetailField,
                    shareCategoryChoice
                });
        this.sharePlaceForm.addCommand(cmdDone);
        this.sharePlaceForm.addCommand(cmdBack);
        this.sharePlaceForm.setCommandListener(this);

        findForm = new Form(Texts.findOnline, new Item[] {
                    findQueryField,
                    findRadiusField,
                    findCategoryChoice
                });
        findForm.addCommand(cmdSearch);
        findForm.addCommand(cmdBack);
        findForm.setCommandListener(this);

        statusMessageForm = new Form(Texts.statusMessage, new Item[] {
                    statusMessageField
                });
        statusMessageForm.addCommand(cmdOk);
        statusMessageForm.addCommand(cmdBack);
        statusMessageForm.setCommandListener(this);

        userInfoForm = new Form(Texts.userInfo, new Item[] {
                    userNameField,
                    userContactField,
                    userMoreField,
                    userGenderChoice
                });
        userInfoForm.addCommand(cmdBack);
        userInfoForm.setCommandListener(this);

        sendToFriendsForm = new Form(Texts.sharedPlaces, new Item[] {
                    sendNameField,
                    sendAddressField,
                    sendDetailField,
                    friendsChoice
                });
        sendToFriendsForm.addCommand(cmdOk);
        sendToFriendsForm.addCommand(cmdBack);
        sendToFriendsForm.setCommandListener(this);

        // Shows one page of online results. Next and Previous page through PlaceStore's search
        // arrays five entries at a time.
        resultsForm = new Form(Texts.searchResults, new Item[] {
                    resultsChoice
                });
        resultsForm.addCommand(cmdNext);
        resultsForm.addCommand(cmdPrevious);
        resultsForm.addCommand(cmdDetails);
        resultsForm.addCommand(cmdShowOnMap);
        resultsForm.addCommand(cmdVote);
        resultsForm.addCommand(cmdBack);
        resultsForm.setCommandListener(this);

        resultDetailForm = new Form(Texts.details, new Item[] {
                    resultNameField,
                    resultDetailField,
                    resultAddressField,
                    resultUserField,
                    resultRatingField
                });
        resultDetailForm.addCommand(cmdDone);
        resultDetailForm.addCommand(cmdBack);
        resultDetailForm.setCommandListener(this);

        receivedPlaceForm = new Form(Texts.details, new Item[] {
                    receivedNameField,
                    receivedDetailField,
                    receivedAddressField,
                    receivedSenderField
                });
        receivedPlaceForm.addCommand(cmdBack);
        receivedPlaceForm.setCommandListener(this);

        addFriendForm = new Form(Texts.addFriend, new Item[] {
                    friendNameField,
                    friendMessageField
                });
        addFriendForm.addCommand(cmdBack);
        addFriendForm.addCommand(cmdOk);
        addFriendForm.setCommandListener(this);

        // The title item is fixed. The name and message items are filled by showFriendRequest, and
        // Add Friend reads the name item back.
        friendRequestForm = new Form(Texts.addFriend, new Item[] {
                    requestTitleItem,
                    requestNameItem,
                    requestMessageItem
                });
        friendRequestForm.addCommand(cmdBack);
        friendRequestForm.addCommand(cmdAddFriend);
        friendRequestForm.setCommandListener(this);

        profileForm = new Form(Texts.profile, new Item[] {
                    oldPasswordField,
                    newPasswordField,
                    confirmPasswordField,
                    profileContactField,
                    profileGenderChoice
                });
        profileForm.addCommand(cmdBack);
        profileForm.addCommand(cmdOk);
        profileForm.setCommandListener(this);

        addFriendByIdForm = new Form(Texts.addFriend, new Item[] {
                    this.friendIdField
                });
        addFriendByIdForm.addCommand(cmdBack);
        addFriendByIdForm.addCommand(cmdOk);
        addFriendByIdForm.setCommandListener(this);

        blockForm = new Form(Texts.blocked, new Item[] {
                    blockNameField
                });
        blockForm.addCommand(cmdBack);
        blockForm.addCommand(cmdOk);
        blockForm.setCommandListener(this);

        savedPlaceForm = new Form(Texts.myPlaces, new Item[] {
                    savedNameField,
                    savedDetailField,
                    savedAddressField
                });
        savedPlaceForm.addCommand(cmdBack);
        savedPlaceForm.setCommandListener(this);

        voteForm = new Form(Texts.vote, new Item[] {
                    voteCommentField,
                    voteChoice
                });
        voteForm.addCommand(cmdBack);
        voteForm.addCommand(cmdVote);
        voteForm.setCommandListener(this);

        eventSettingsForm = new Form(Texts.events, new Item[] {
                    eventSourcesChoice,
                    eventTypesChoice
                });
        eventSettingsForm.addCommand(cmdBack);
        eventSettingsForm.addCommand(cmdOk);
        eventSettingsForm.setCommandListener(this);

        categoryList = new List(Texts.categories, List.IMPLICIT);
        categoryList.addCommand(cmdOk);
        categoryList.addCommand(cmdBack);
        categoryList.setCommandListener(this);

        String categoriesTitle = Texts.showCategories;
        screen.world.getClass();
        // Built from PlaceStore.typeNames so list index i is place type i. That lets
        // setSelectedFlags and getSelectedFlags exchange PlaceStore.typeEnabled directly.
        visibleCategoriesList = new List(categoriesTitle, List.MULTIPLE, PlaceStore.typeNames, null);
        visibleCategoriesList.addCommand(cmdDone);
        visibleCategoriesList.setCommandListener(this);

        String pickTitle = Texts.chooseCategory;
        screen.world.getClass();
        // Exclusive list over the same type names. Its selected index is the type passed to
        // findNearPlaces.
        categoryPickList = new List(pickTitle, List.EXCLUSIVE, PlaceStore.typeNames, null);
        categoryPickList.addCommand(cmdSearch);
        categoryPickList.addCommand(cmdBack);
        categoryPickList.setCommandListener(this);

        // The third label is the settings text with "..." appended. Entry order 0 to 2 matches the
        // optionsMenu switch.
        optionsMenu = new List(Texts.options, List.IMPLICIT, new String[] {
                    Texts.getMaps, Texts.showCategories,
                    new StringBuffer(String.valueOf(Texts.settings))
                    .append("...").toString()
                }, null);
        optionsMenu.addCommand(cmdSelect);
        optionsMenu.addCommand(cmdBack);
        optionsMenu.setCommandListener(this);

        // Labels here are replaced with "label: value" forms whenever the list is shown or
        // toggled. Index 3 only shows free memory and has no toggle.
        settingsList = new List(Texts.settings, List.IMPLICIT, new String[] {
                    Texts.hintsOption,
                    Texts.areasOption,
                    Texts.language,
                    Texts.freeMemory,
                    Texts.redrawOption
                }, null);
        settingsList.addCommand(cmdDone);
        settingsList.setCommandListener(this);

        // Its Open command loads the selected map by name. Delete and Details only answer with an
        // alert.
        mapsList = new List(Texts.getMaps, List.IMPLICIT, new String[0], new Image[0]);
        mapsList.addCommand(cmdOpen);
        mapsList.addCommand(cmdDelete);
        mapsList.addCommand(cmdDetails);
        mapsList.addCommand(cmdBack);
        mapsList.setCommandListener(this);

        // Starts empty. showMapDownloads fills it together with mapVersions and mapSizesKb.
        mapDownloadList = new List(Texts.downloadMaps, List.IMPLICIT, new String[0], new Image[0]);
        mapDownloadList.addCommand(cmdDownload);
        mapDownloadList.addCommand(cmdDetails);
        mapDownloadList.addCommand(cmdBack);
        mapDownloadList.setCommandListener(this);

        new ChoiceGroup(Texts.category, Choice.EXCLUSIVE, new String[0], null);

        helpForm = new Form(null, new Item[] {
                    helpItem
                });
        helpForm.addCommand(cmdBack);
        helpForm.addCommand(cmdClose);
        helpForm.setCommandListener(this);

        statusForm = new Form(Texts.status, new Item[] {
                    statusItem
                });
        statusForm.addCommand(cmdClose);
        statusForm.setCommandListener(this);

        eventForm = new Form(null, new Item[] {
                    eventItem
                });
        eventForm.addCommand(cmdOk);
        eventForm.addCommand(cmdCancel);
        eventForm.setCommandListener(this);

        // Has no commands and no listener, so the user cannot leave it. It stays until an alert or
        // another screen replaces it, such as the result alert of the download task.
        progressForm = new Form(Texts.progress, new Item[] {
                    progressItem
                });

        // Its commands change with use. showNoticeForm adds login and register, showSmsPrompt
        // swaps OK for Back and SMS, and showInfo puts OK back.
        noticeForm = new Form("", new Item[] {
                    noticeItem
                });
        noticeForm.addCommand(cmdOk);
        noticeForm.setCommandListener(this);

        onlineSearchForm = new Form(Texts.searchResults, new Item[] {
                    onlineQueryField
                });
        onlineSearchForm.addCommand(cmdBack);
        onlineSearchForm.addCommand(cmdSearch);
        onlineSearchForm.setCommandListener(this);

        // Allows up to 500 characters; constraint 0 is TextField.ANY. Its trimmed text is what the
        // feedback task sends.
        feedbackBox = new TextBox(Texts.feedback, null, 500, 0);
        feedbackBox.addCommand(cmdCancel);
        feedbackBox.addCommand(cmdOk);
        feedbackBox.setCommandListener(this);
    }

    /**
     * Copies the first n non-empty names into placeNames and their normalised lower-case forms
     * into lowerNames. It also shows the first ten in matchChoice. n is clamped to the array
     * length. Example: names {"A", "", "B"} with n 3 gives total 2, placeNames {"A", "B"}, and
     * both entries shown.
     */
    private void setPlaces(String[] names, int n) {
        int count = 0;

        if (n > names.length) {
            n = names.length;
        }

        int total = n;

        // First pass counts the non-empty names so both arrays are sized exactly and hold no gaps.
        for (int i = 0; i < n; ++i) {
            if (names[i].length() == 0) {
                --total;
            }
        }

        placeNames = new String[total];
        lowerNames = new String[total];
        matchChoice.deleteAll();

        for (int i = 0; i < n; ++i) {
            if (names[i].length() > 0) {
                placeNames[count] = names[i];
                // NetUtil.normalize is applied before lower-casing. filterPlaces only lower-cases
                // the typed text, so normalize decides which spellings can match.
                lowerNames[count] = NetUtil.normalize(names[i]).toLowerCase();

                // Only the first ten names are shown initially. The rest become visible once
                // filterPlaces narrows the list.
                if (matchChoice.size() < 10) {
                    matchChoice.append(placeNames[count], null);
                }

                ++count;
            }
        }
    }

    // Refills the match list when the search text changed: prefix matches first, at most 10 entries.
    private void filterPlaces() {
        int n = 0;
        String text = searchField.getString();

        // On the first call after start the current text is only recorded. The list built by
        // setPlaces therefore stays until the text changes.
        if (lastSearch == null) {
            lastSearch = text;
        }

        if (text.compareTo(lastSearch) == 0) {
            return;
        }

        lastSearch = text;
        String name = text.toLowerCase();
        matchChoice.deleteAll();

        for (int i = 0; i < lowerNames.length; ++i) {
            int idx;

            // Prefix matches are inserted at position n, ahead of names that merely contain the
            // text, which are appended. Example with text "an": "Ban" is appended first, then
            // "Anh" is inserted at 0, giving ["Anh", "Ban"]. A prefix insert that grows the list
            // past ten drops its last entry.
            if ((idx = lowerNames[i].indexOf(name)) != -1) {
                if (idx == 0) {
                    matchChoice.insert(n, placeNames[i], null);

                    if (matchChoice.size() > 10) {
                        matchChoice.delete(matchChoice.size() - 1);
                    }

                    ++n;
                } else if (matchChoice.size() < 10) {
                    matchChoice.append(placeNames[i], null);
                }

                // Scanning stops after ten prefix matches, or once the list is full and the
                // current name only contains the text.
                if (matchChoice.size() >= 10 && !lowerNames[i].startsWith(name) || n >= 10) {
                    return;
                }
            }
        }
    }

    // Runs the background task selected by mode; any other mode polls the search field and
    // leaves mode to the form that started it.
    public final void run() {
        switch (mode) {
            case 4: {
                // Task 4 downloads the map chosen in mapDownloadList. The local copy keeps the
                // name fixed for the whole task and its alerts.
                String mapName = this.mapName;

                try {
                    // For a name x, x.txt is saved as record "x.map.pl" and then x.map as record
                    // "x.map". Any exception in either step reports failure. If the second
                    // download fails, the first record has already been written.
                    byte[] data = NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(mapName).append(".txt").toString());
                    NetUtil.writeRecord(data, new StringBuffer(String.valueOf(mapName)).append(".map.pl").toString());

                    data = NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(mapName).append(".map").toString());
                    NetUtil.writeRecord(data, new StringBuffer(String.valueOf(mapName)).append(".map").toString());

                    // Both outcomes raise an alert whose successor is mapDownloadList, which also
                    // replaces the progress form shown before the task started.
                    showAlert(new StringBuffer(String.valueOf(Texts.download)).append(" ").append(mapName).append(" ").append(Texts.success).toString(), mapDownloadList);
                } catch (Exception ex) {
                    showAlert(new StringBuffer(String.valueOf(Texts.download)).append(" ").append(mapName).append(" ").append(Texts.failed).toString(), mapDownloadList);
                }

                break;
            }

            case 5:
                showMapDownloads();
                break;

            case 6: {
                // Fields are joined with '|': a leading "1", an empty field, the snapped route
                // coordinates, the map name and the account. Example: "1||120|45|mymap|test".
                // Success shows nothing; failure alerts over the current screen.
                String content = new StringBuffer("1||").append(screen.world.routeLayer.snapX).append("|").append(screen.world.routeLayer.snapY)
                        .append("|").append(screen.world.mapName).append("|").append(account).toString();
                String params = new StringBuffer("?act=addevent&value=").append(content).toString();

                try {
                    NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(params).toString());
                } catch (Exception ex) {
                    showAlert(Texts.connectionError);
                }

                break;
            }

            case 7: {
                // Task 7 asks for the events of the current map. The whole response text goes to
                // PlaceStore.setEvents before the success alert returns to the map.
                String params = new StringBuffer("?act=getevent&value=").append(screen.world.mapName).toString();

                try {
                    screen.world.places.setEvents(new String(NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(params).toString())));
                    showAlert(new StringBuffer(String.valueOf(Texts.events)).append(" ").append(Texts.success).toString(), screen);
                } catch (Exception ex) {
                    showAlert(Texts.connectionError, screen);
                }

                break;
            }

            case 8: {
                // The cursor position plus the world offset is converted back to map units with
                // MapScreen.unscaleX and unscaleY. Name and address are escaped; the detail field
                // is not part of the request.
                int mapPosX = MapScreen.unscaleX(screen.world.offsetX + screen.cursor.x);
                int mapPosY = MapScreen.unscaleY(screen.world.offsetY + screen.cursor.y);
                String content = new StringBuffer(String.valueOf(escape(placeNameField.getString().trim()))).append("|")
                        .append(escape(addressField.getString().trim())).append("|").append(mapPosX).append("|").append(mapPosY)
                        .append("|").append(screen.world.mapName).append("|").append(account).toString();
                String params = new StringBuffer("?act=addplace&value=").append(content).toString();

                try {
                    NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(params).toString());
                    showAlert(new StringBuffer(String.valueOf(Texts.uploadPlace)).append(" ").append(Texts.success).toString(), screen);
                } catch (Exception ex) {
                    showAlert(Texts.connectionError, screen);
                }

                break;
            }

            case 9: {
                // Task 9 fetches the user's places on this map. If any come back, they are loaded
                // into searchForm, polling starts and the form is shown; otherwise a no-data alert
                // returns to the map.
                String params = new StringBuffer("?act=myplaces&value=").append(screen.world.mapName).append("|").append(account).toString();

                try {
                    screen.world.places.setServerPlaces(new String(NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(params).toString())));

                    if (screen.world.places.serverPlaceCount > 0) {
                        setPlaces(screen.world.places.serverPlaceNames, screen.world.places.serverPlaceCount);
                        display.setCurrent(searchForm);
                        keepPolling = true;
                        startWorker();
                        break;
                    }

                    showAlert(Texts.noData, screen);
                } catch (Exception ex) {
                    showAlert(Texts.connectionError, screen);
                }

                break;
            }

            case 10:
                searchOnline();
                break;

            case 11: {
                // Task 11 sends the trimmed, escaped feedback text followed by '|' and the
                // account. The success alert replaces the progress form and returns to the map.
                String content = new StringBuffer(String.valueOf(escape(feedbackBox.getString().trim()))).append("|").append(account).toString();
                String params = new StringBuffer("?act=feedback&value=").append(content).toString();

                try {
                    NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(params).toString());
                    showAlert(Texts.success, screen);
                } catch (Exception ex) {
                    showAlert(Texts.connectionError, screen);
                }

                break;
            }

            case 12: {
                // Remove the selected place from the server
                int index = matchChoice.getSelectedIndex();
                String name = matchChoice.getString(index);

                // PlaceStore.deleteServerPlace does the request with baseUrl. Only a true result
                // removes the entry from the visible matches; otherwise a connection error is
                // shown over the current screen.
                if (screen.world.places.deleteServerPlace(name, account, baseUrl)) {
                    matchChoice.delete(index);
                    break;
                }

                showAlert(Texts.connectionError);
                break;
            }

            default:
                // Polling runs until a handler clears keepPolling, checked after each 500 ms
                // sleep. The early return skips the reset below, so mode keeps the value the
                // starting handler set.
                while (keepPolling) {
                    filterPlaces();

                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {
                    }
                }

                return;
        }

        // Clearing mode after each finished task keeps a later startWorker from repeating it
        // unless a handler sets a task again.
        mode = 0;
    }

    /**
     * The alert's successor is whatever is current at call time, so the user lands back on the
     * screen that triggered it.
     */
    public final void showAlert(String message) {
        alert.setString(message);
        display.setCurrent(alert, display.getCurrent());
    }

    /**
     * Besides returning to next, it switches the map canvas to full-screen mode, even when next is
     * a list or form.
     */
    public final void showAlert(String message, Displayable next) {
        alert.setString(message);
        display.setCurrent(alert, next);
        screen.setFullScreenMode(true);
    }

    /**
     * Remembers the screen being left so restoreDisplay can return to it later. Shows the message
     * on the command-less progress form.
     */
    public final void showProgress(String message) {
        returnDisplayable = display.getCurrent();
        progressItem.setText(message);
        display.setCurrent(progressForm);
    }

    /**
     * returnTo 0 makes restoreDisplay go to the map. Any other value returns to the current
     * screen. OK is added again because showSmsPrompt removes it from the same form.
     */
    public final void showInfo(String message, int returnTo) {
        if (returnTo == 0) {
            returnDisplayable = screen;
        } else {
            returnDisplayable = display.getCurrent();
        }

        noticeForm.addCommand(cmdOk);
        noticeItem.setText(message);
        display.setCurrent(noticeForm);
    }

    /**
     * Returns to returnDisplayable in full-screen mode with a dirty toolbar. It is called from the
     * helper thread after a two-second notice. The short sleep gives the display time to switch.
     */
    public final void restoreDisplay() {
        display.setCurrent(returnDisplayable);
        screen.setFullScreenMode(true);
        screen.world.canvas.toolbar.dirty = true;

        try {
            Thread.sleep(20L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    // Shows one page (5 entries) of the online search results
    public final void showResults() {
        // Page p covers search indices p*5 to p*5+4, clipped to nSearch. Example: page 2 with
        // nSearch 12 lists indices 10 and 11 only.
        display.setCurrent(resultsForm);
        resultsChoice.deleteAll();
        int first;

        for (int i = first = screen.world.places.page * 5; i < first + 5 && i < screen.world.places.nSearch; i++) {
            resultsChoice.append(screen.world.places.SearchPlaceNames[i], null);
        }
    }

    /**
     * Relabels entry 0 without adding the logged-in entries. expandOnlineMenu is what adds them.
     */
    public final void showLoggedIn() {
        onlineMenu.set(0, Texts.logout, null);
    }

    /**
     * Back returns to the map. OK or select acts only while mode is 2, which mainMenu sets before
     * opening the category list and searchForm's Back restores.
     */
    private void handleCategoryCommand(Command command) {
        if (command == cmdBack) {
            display.setCurrent(screen);
            screen.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;
            return;
        }

        if ((command == cmdOk || command == List.SELECT_COMMAND) && mode == 2) {
            byte category = -1;
            String name = categoryList.getString(categoryList.getSelectedIndex());

            for (int i = 0; i < PlaceStore.placeTypeCount; i++) {
                // The selected label is matched to a type index by reference against
                // PlaceStore.typeNames. If no entry matches, category stays -1 and nothing
                // happens.
                if (PlaceStore.typeNames[i] == name) {
                    category = (byte) i;
                }
            }

            if (category == -1) {
                return;
            }

            screen.world.places.reloadEnabledTypes();

            // A type not yet enabled has its places loaded first, so getPlaceNamesOfType below can
            // return them.
            if (!PlaceStore.typeEnabled[category]) {
                screen.world.places.loadPlacesOfType(category);
            }

            String[] names;

            if ((names = screen.world.places.getPlaceNamesOfType(category)) == null) {
                showAlert(Texts.noData);
                return;
            }

            // Type 0, the only type listed for user places alone, opens the search with Edit and
            // Delete. Other types with several places open it without them. A type with a single
            // place centres the map on it directly.
            if (category == 0) {
                setPlaces(names, names.length);
                searchForm.setTitle(Texts.searchPlace);
                searchForm.addCommand(cmdEdit);
                searchForm.addCommand(cmdDelete);
                searchField.setString("");
                display.setCurrent(searchForm);
                keepPolling = true;
                startWorker();
                return;
            }

            if (names.length > 1) {
                setPlaces(names, names.length);
                searchForm.setTitle(Texts.searchPlace);
                searchForm.removeCommand(cmdEdit);
                searchForm.removeCommand(cmdDelete);
                searchField.setString("");
                display.setCurrent(searchForm);
                keepPolling = true;
                startWorker();
                return;
            }

            display.setCurrent(screen);
            screen.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;
            screen.world.places.gotoPlace(names[0]);
        }
    }

    /**
     * Back returns to the map. OK sends one share request per checked friend, using that friend's
     * name at the same index in client.friendNames, and then returns to the map.
     */
    private void handleSendCommand(Command command) {
        if (command == cmdBack) {
            display.setCurrent(screen);
            screen.world.canvas.setFullScreenMode(true);
            return;
        }

        if (command == cmdOk) {
            String name = sendNameField.getString();
            String address = sendAddressField.getString();
            String detail = sendDetailField.getString();

            for (int i = 0; i < friendsChoice.size(); i++) {
                if (friendsChoice.isSelected(i)) {
                    screen.world.canvas.client.requestShareFor(name, address, detail, screen.world.canvas.client.friendNames[i]);
                }
            }

            display.setCurrent(screen);
            screen.world.canvas.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;
        }
    }

    /**
     * Back returns to the map. OK or select branches on the menu entry: a cleared new-place form
     * or the saved places list.
     */
    private void handlePlacesMenuCommand(Command command) {
        if (command == cmdBack) {
            display.setCurrent(screen);
            screen.world.canvas.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;
            return;
        }

        if (command == cmdOk || command == List.SELECT_COMMAND) {
            switch (placesMenu.getSelectedIndex()) {
                case 0:
                    placeNameField.setString("");
                    addressField.setString("");
                    detailField.setString("");
                    display.setCurrent(addPlaceForm);
                    return;

                case 1:
                    if (screen.world.places.userPlaceCount > 0) {
                        // listMode 1 enables show-on-map for savedPlacesList. Its rows follow
                        // userPlaceNames order, so row i is user place i.
                        listMode = 1;
                        savedPlacesList.deleteAll();

                        for (int i = 0; i < screen.world.places.userPlaceCount; i++) {
                            savedPlacesList.append(screen.world.places.userPlaceNames[i], null);
                        }

                        display.setCurrent(savedPlacesList);
                        return;
                    }

                    showAlert(Texts.noData, screen);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Back returns to onlineMenu. Select opens the friend list, the blocked list or the profile
     * form, depending on the chosen entry.
     */
    private void handleFriendsMenuCommand(Command command) {
        if (command == cmdBack) {
            display.setCurrent(onlineMenu);
            return;
        }

        if (command == cmdSelect || command == List.SELECT_COMMAND) {
            switch (friendsMenu.getSelectedIndex()) {
                case 0:
                    // An empty friend list gives a no-data alert that returns to the map. The
                    // blocked list below opens even when it is empty.
                    if (screen.world.canvas.client.friendCount > 0) {
                        friendsList.deleteAll();

                        for (int i = 0; i < screen.world.canvas.client.friendCount; i++) {
                            friendsList.append(screen.world.canvas.client.friendNames[i], null);
                        }

                        display.setCurrent(friendsList);
                        return;
                    }

                    showAlert(Texts.noData, screen);
                    return;

                case 1:
                    blockList.deleteAll();

                    for (int i = 0; i < screen.world.canvas.client.blockedCount; i++) {
                        blockList.append(screen.world.canvas.client.blockedNames[i], null);
                    }

                    display.setCurrent(blockList);
                    return;

                case 2:
                    oldPasswordField.setString("");
                    newPasswordField.setString("");
                    confirmPasswordField.setString("");
                    profileContactField.setString(screen.world.canvas.client.profile.hint);

                    // A stored value of 0 selects the first gender option and any other value the
                    // second. saveProfile writes the chosen index back into the same field.
                    if (screen.world.canvas.client.profile.count == 0) {
                        profileGenderChoice.setSelectedIndex(0, true);
                        profileGenderChoice.setSelectedIndex(1, false);
                    } else {
                        profileGenderChoice.setSelectedIndex(0, false);
                        profileGenderChoice.setSelectedIndex(1, true);
                    }

                    display.setCurrent(profileForm);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Back returns to the map. OK converts the two choice groups into seven flags for the client
     * and leaves the form on screen.
     */
    private void handleEventSettingsCommand(Command command) {
        if (command == cmdBack) {
            display.setCurrent(screen);
            screen.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;
            return;
        }

        if (command == cmdOk) {
            // Flag layout: indices 0 and 1 mirror the two sources, indices 2 to 6 mirror the five
            // event types in list order.
            boolean[] flags = new boolean[7];

            if (eventSourcesChoice.isSelected(0)) {
                flags[0] = true;
            }

            if (eventSourcesChoice.isSelected(1)) {
                flags[1] = true;
            }

            if (eventTypesChoice.isSelected(0)) {
                flags[2] = true;
            }

            if (eventTypesChoice.isSelected(1)) {
                flags[3] = true;
            }

            if (eventTypesChoice.isSelected(2)) {
                flags[4] = true;
            }

            if (eventTypesChoice.isSelected(3)) {
                flags[5] = true;
            }

            if (eventTypesChoice.isSelected(4)) {
                flags[6] = true;
            }

            screen.client.requestEventSelection(flags);
        }
    }

    /**
     * Runs on the UI event thread and dispatches on the identity of the screen that fired. Long
     * network tasks are handed to a worker thread via mode and startWorker instead of running
     * here.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == mainMenu) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdSelect || command == List.SELECT_COMMAND) {
                switch (mainMenu.getSelectedIndex()) {
                    case 0:
                        if (!screen.world.mapLoaded) {
                            showAlert(Texts.noData, screen);
                            return;
                        }

                        mode = 1;
                        // The count passed is streetCount minus one; setPlaces clamps it to the
                        // array length and skips empty names.
                        setPlaces(screen.world.routeLayer.streetNames, screen.world.routeLayer.streetCount - 1);
                        searchForm.setTitle(Texts.searchStreet);
                        searchForm.removeCommand(cmdEdit);
                        searchForm.removeCommand(cmdDelete);
                        searchField.setString("");
                        display.setCurrent(searchForm);
                        keepPolling = true;
                        startWorker();
                        return;

                    case 1:
                        if (!screen.world.mapLoaded) {
                            showAlert(Texts.noData, screen);
                            return;
                        }

                        mode = 2;
                        categoryList.deleteAll();

                        for (int i = 0; i < PlaceStore.placeTypeCount; i++) {
                            // A type is listed if it has places, or if it is type 0 and the user
                            // has saved places of their own.
                            if (PlaceStore.getTypeCount((byte) i) > 0 || i == 0 && screen.world.places.userPlaceCount > 0) {
                                categoryList.append(PlaceStore.typeNames[i], null);
                            }
                        }

                        categoryList.setTitle(Texts.categories);
                        display.setCurrent(categoryList);
                        return;

                    case 2:
                        display.setCurrent(placesMenu);
                        return;

                    case 3:
                        if (screen.world.places.nSharePlace > 0) {
                            receivedPlacesList.deleteAll();

                            for (int i = 0; i < screen.world.places.nSharePlace; i++) {
                                // Each received place is shown as "name : sender", in the order of
                                // SharePlaceNames, so row i is shared place i.
                                receivedPlacesList.append(new StringBuffer(String.valueOf(screen.world.places.SharePlaceNames[i])).append(" : ")
                                        .append(screen.world.places.SharePlaceSenders[i]).toString(), null);
                            }

                            display.setCurrent(receivedPlacesList);
                            return;
                        }

                        showAlert(Texts.noData, screen);
                        return;

                    case 4:
                        if (!screen.world.mapLoaded) {
                            showAlert(Texts.noData, screen);
                            return;
                        }

                        screen.world.locate();
                        display.setCurrent(screen);
                        screen.setFullScreenMode(true);
                        return;

                    case 5:
                        display.setCurrent(optionsMenu);
                        return;

                    case 6:
                        helpItem.setText(screen.helpTexts[0]);
                        helpForm.setTitle(screen.helpTitles[0]);
                        display.setCurrent(helpForm);
                        return;

                    case 7:
                        // The display is cleared before the midlet exits.
                        display.setCurrent(null);
                        midlet.exit();
                        break;

                    default:
                        break;
                }
            }
        } else if (displayable == onlineMenu) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdSelect || command == List.SELECT_COMMAND) {
                switch (onlineMenu.getSelectedIndex()) {
                    case 0:
                        // Entry 0 both logs in and logs out. While online it collapses the menu
                        // first and then asks the client to log out.
                        if (screen.client.isOnline()) {
                            collapseMenu();
                            screen.client.requestLogout();
                            return;
                        }

                        loginUserField.setString("");
                        loginPassField.setString("");
                        display.setCurrent(loginForm);
                        return;

                    case 1:
                        registerUserField.setString("");
                        registerPassField.setString("");
                        registerConfirmField.setString("");
                        registerContactField.setString("");
                        registerGenderField.setString("");
                        display.setCurrent(registerForm);
                        return;

                    case 2:
                        findQueryField.setString("");
                        findRadiusField.setString("");
                        display.setCurrent(findForm);
                        return;

                    case 3:
                        shareNameField.setString("");
                        shareDetailField.setString("");
                        shareAddressField.setString("");
                        display.setCurrent(sharePlaceForm);
                        return;

                    case 4:
                        friendNameField.setString("");
                        friendMessageField.setString("");
                        display.setCurrent(addFriendForm);
                        return;

                    case 5:
                        blockNameField.setString("");
                        display.setCurrent(blockForm);
                        return;

                    case 6:
                        display.setCurrent(friendsMenu);
                        return;

                    case 7:
                        display.setCurrent(eventSettingsForm);
                        break;

                    default:
                        break;
                }
            }
        } else if (displayable == searchForm) {
            if (command == cmdBack) {
                // Titles are compared by reference with the Texts strings. Back from a place
                // search drops the pending place, stops polling, restores mode 2 and returns to
                // the category list so another category can be chosen.
                if (searchForm.getTitle() == Texts.searchPlace) {
                    screen.world.places.removePendingPlace();
                    keepPolling = false;
                    mode = 2;
                    display.setCurrent(categoryList);
                    return;
                } else {
                    keepPolling = false;
                }

                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdShowOnMap) {
                int selectedIndex;

                if ((selectedIndex = matchChoice.getSelectedIndex()) >= 0) {
                    // The same selection is shown differently by title. Streets go through the
                    // route layer, local places through gotoPlace, and online places through
                    // focusServerPlace.
                    if (searchForm.getTitle() == Texts.searchStreet) {
                        screen.world.routeLayer.findStreetByName(matchChoice.getString(selectedIndex));
                    } else if (searchForm.getTitle() == Texts.searchPlace) {
                        screen.world.places.currentName = matchChoice.getString(selectedIndex);
                        screen.world.places.gotoPlace(screen.world.places.currentName);
                    } else if (searchForm.getTitle() == Texts.onlinePlaces) {
                        screen.world.places.focusServerPlace(matchChoice.getString(selectedIndex));
                    }

                    keepPolling = false;
                    display.setCurrent(screen);
                    screen.setFullScreenMode(true);
                    screen.world.canvas.toolbar.dirty = true;
                }
            } else if (command == cmdDelete) {
                int selectedIndex;

                if ((selectedIndex = matchChoice.getSelectedIndex()) >= 0) {
                    // Local places are removed at once from the store and the list. Online places
                    // are deleted by worker task 12, which reads the same selection.
                    if (searchForm.getTitle() == Texts.searchPlace) {
                        screen.world.places.removeUserPlace(matchChoice.getString(selectedIndex));
                        matchChoice.delete(selectedIndex);
                        return;
                    }

                    if (searchForm.getTitle() == Texts.onlinePlaces) {
                        mode = 12;
                        startWorker();
                    }
                }
            } else {
                int selectedIndex;

                if (command == cmdEdit && (selectedIndex = matchChoice.getSelectedIndex()) >= 0) {
                    if (searchForm.getTitle() == Texts.searchPlace) {
                        // The chosen name is remembered in selectedPlace so Done on addPlaceForm
                        // updates that place instead of adding a new one. The address field gets
                        // the stored info.
                        selectedPlace = matchChoice.getString(selectedIndex);
                        placeNameField.setString(selectedPlace);
                        addressField.setString(screen.world.places.getUserPlaceInfo(selectedPlace));
                        keepPolling = false;
                        display.setCurrent(addPlaceForm);
                        return;
                    }

                    if (searchForm.getTitle() == Texts.onlinePlaces) {
                        showAlert(Texts.notAllowed);
                    }
                }
            }
        } else if (displayable == onlineSearchForm) {
            if (command == cmdBack) {
                display.setCurrent(onlineMenu);
            } else if (command == cmdSearch) {
                screen.world.canvas.client.requestSearch(findQueryField.getString(), findRadiusField.getString(), 0, "0");
            }
        } else if (displayable == addPlaceForm) {
            if (command == cmdBack) {
                selectedPlace = null;
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.toolbar.dirty = true;
            } else if (command == cmdDone && placeNameField.size() > 0) {
                String name = placeNameField.getString().trim();
                String address = addressField.getString().trim();
                String detail = detailField.getString().trim();

                // With the share title, Done only sends a share request and stays on the form.
                // showAddPlace resets the title to the new-place title.
                if (addPlaceForm.getTitle() == Texts.sharePlace) {
                    screen.world.canvas.client.requestSharePlace(placeNameField.getString(), detailField.getString(), addressField.getString(),
                            Integer.toString(shareCategoryChoice.getSelectedIndex()));
                    return;
                }

                if (selectedPlace == null) {
                    // New local places get id 0. Later, the saved place details only offer Vote
                    // for places whose id is non-zero.
                    screen.world.places.addUserPlaceHere(name, address, detail, 0L);
                    display.setCurrent(screen);
                    screen.setFullScreenMode(true);
                    screen.world.canvas.toolbar.dirty = true;
                    return;
                }

                screen.world.places.updateUserPlace(selectedPlace, name, address, detail);
                selectedPlace = null;
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
            }
        } else if (displayable == optionsMenu) {
            if (command == cmdBack) {
                display.setCurrent(mainMenu);
            } else if (command == List.SELECT_COMMAND || command == cmdSelect) {
                switch (optionsMenu.getSelectedIndex()) {
                    case 0:
                        try {
                            // Asks the platform to open a fixed web page and then exits the
                            // midlet. If the platform cannot handle the request,
                            // ConnectionNotFoundException is thrown and the app stays open.
                            screen.midlet.platformRequest("http://wap.maps.example/");
                            screen.midlet.exit();
                            return;
                        } catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                            return;
                        }

                    case 1:
                        // Visible categories can only be edited once a map name is set. The list
                        // is first ticked from PlaceStore.typeEnabled.
                        if (screen.world.mapName != null && screen.world.mapName.length() > 0) {
                            visibleCategoriesList.setSelectedFlags(PlaceStore.typeEnabled);
                            display.setCurrent(visibleCategoriesList);
                            return;
                        }

                        break;

                    case 2:
                        settingsList.set(0,
                                new StringBuffer(String.valueOf(Texts.hintsOption)).append(": ").append(screen.showHints ? Texts.on : Texts.off)
                                .toString(), null);
                        settingsList.set(1,
                                new StringBuffer(String.valueOf(Texts.areasOption)).append(": ").append(screen.world.showAreas ? Texts.on : Texts.off)
                                .toString(), null);
                        settingsList.set(2, new StringBuffer(String.valueOf(Texts.language)).append(": ").append(Texts.languageNames[Texts.languageIndex]).toString(),
                                null);
                        // Collecting garbage before reading free memory makes the figure reflect
                        // what is really available. It is shown in kilobytes, e.g. 524288 bytes
                        // appears as "512K".
                        System.gc();
                        settingsList.set(3,
                                new StringBuffer(String.valueOf(Texts.freeMemory)).append(": ")
                                .append(Runtime.getRuntime().freeMemory() / 1024L).append("K").toString(), null);
                        settingsList.set(4,
                                new StringBuffer(String.valueOf(Texts.redrawOption)).append(": ").append(screen.redrawOnScroll ? Texts.on : Texts.off)
                                .toString(), null);
                        display.setCurrent(settingsList);
                        break;

                    default:
                        break;
                }
            }
        } else if (displayable == settingsList) {
            if (command == cmdDone) {
                // A language change reloads the strings and type labels, relabels the in-map
                // menus, rebuilds every screen through init, reloads help and asks the map to
                // reload.
                if (languageChanged) {
                    Texts.loadStrings();
                    PlaceStore.loadTypeLabels();
                    ItemList friendMenu = screen.world.userMenu;
                    friendMenu.items[0] = Texts.chat;
                    friendMenu.items[1] = Texts.addFriend;
                    friendMenu.items[2] = Texts.blockUser;
                    ItemList mapMenu = screen.world.mapMenu;
                    mapMenu.items[0] = Texts.setMyPosition;
                    mapMenu.items[1] = Texts.routeFromMyPosition;
                    mapMenu.items[2] = Texts.sharePlace;
                    mapMenu.items[3] = Texts.newPlace;
                    mapMenu.items[4] = Texts.sharedPlaces;
                    mapMenu.items[5] = Texts.statusMessage;
                    mapMenu.items[6] = Texts.addFriendById;
                    mapMenu.items[7] = Texts.chooseCategory;
                    init();
                    screen.loadHelp();
                    screen.needsReload = true;
                }

                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;

                // The configuration is saved once per Done when anything changed. Both flags are
                // then cleared, so an unchanged Done saves nothing.
                if (languageChanged || settingsChanged) {
                    settingsChanged = false;
                    languageChanged = false;
                    screen.saveConfig();
                    screen.needsReload = true;
                }
            } else if (command == List.SELECT_COMMAND) {
                switch (settingsList.getSelectedIndex()) {
                    case 0:
                        screen.showHints = !screen.showHints;
                        settingsList.set(0,
                                new StringBuffer(String.valueOf(Texts.hintsOption)).append(": ").append(screen.showHints ? Texts.on : Texts.off)
                                .toString(), null);
                        settingsChanged = true;
                        return;

                    case 1:
                        screen.world.showAreas = !screen.world.showAreas;
                        settingsList.set(1,
                                new StringBuffer(String.valueOf(Texts.areasOption)).append(": ").append(screen.world.showAreas ? Texts.on : Texts.off)
                                .toString(), null);
                        settingsChanged = true;
                        return;

                    case 2:
                        // The language index cycles through Texts.languageCodes and wraps after
                        // the last one. With two codes it goes 0, 1, 0.
                        if (++Texts.languageIndex == Texts.languageCodes.length) {
                            Texts.languageIndex = 0;
                        }

                        settingsList.set(2, new StringBuffer(String.valueOf(Texts.language)).append(": ").append(Texts.languageNames[Texts.languageIndex]).toString(),
                                null);
                        languageChanged = true;
                        return;

                    // Entry 3, free memory, has no case and does nothing when selected.
                    case 4:
                        if (screen.redrawOnScroll) {
                            settingsList.set(4, new StringBuffer(String.valueOf(Texts.redrawOption)).append(": ").append(Texts.off).toString(),
                                    null);
                            screen.redrawOnScroll = false;
                            return;
                        }

                        settingsList.set(4, new StringBuffer(String.valueOf(Texts.redrawOption)).append(": ").append(Texts.on).toString(),
                                null);
                        screen.redrawOnScroll = true;
                        break;

                    default:
                        break;
                }
            }
        } else if (displayable == categoryList) {
            handleCategoryCommand(command);
        } else if (displayable == mapDownloadList) {
            int selectedIndex;

            // Every command, Back included, is ignored while nothing in the list is selected.
            if ((selectedIndex = mapDownloadList.getSelectedIndex()) >= 0) {
                if (command == cmdBack) {
                    display.setCurrent(optionsMenu);
                    return;
                }

                if (command == cmdDownload) {
                    // The progress form is shown before mode and mapName are set and the worker is
                    // started. The worker's result alert later replaces it.
                    showProgress(Texts.pleaseWait);
                    mode = 4;
                    mapName = mapDownloadList.getString(selectedIndex);
                    startWorker();
                    return;
                }

                if (command == cmdDetails) {
                    // Details show the name, the version split as v/100 and v%100, and the size.
                    // Version 1 with size 250 shows "0.1" and "250K".
                    showAlert(new StringBuffer(String.valueOf(Texts.mapName)).append(": ").append(mapDownloadList.getString(selectedIndex))
                            .append("\n").append(Texts.version).append(": ").append(mapVersions[selectedIndex] / 100).append(".")
                            .append(mapVersions[selectedIndex] % 100).append("\n").append(Texts.size).append(": ")
                            .append(mapSizesKb[selectedIndex]).append("K").toString());
                }
            }
        } else if (displayable == mapsList) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
            } else if (command == cmdOpen || command == List.SELECT_COMMAND) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                String name;

                // The map is only reloaded when the selected name differs by reference from the
                // current map name.
                if (mapsList.getSelectedIndex() != -1
                        && (name = mapsList.getString(mapsList.getSelectedIndex())) != screen.world.mapName) {
                    screen.loadMap(name, false);
                }
            } else if (command == cmdDelete && mapsList.getSelectedIndex() != -1) {
                showAlert("Not allowed");
            } else if (command == cmdDetails && mapsList.getSelectedIndex() != -1) {
                showAlert("Not allowed");
            }
        } else if (displayable == helpForm) {
            if (command == cmdBack || command == cmdClose) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            }
        } else if (displayable == statusForm) {
            if (command == cmdClose) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
            }
        } else if (displayable == eventForm) {
            // OK uploads the event through worker task 6. Any command, including Cancel, returns
            // to the map.
            if (command == cmdOk) {
                mode = 6;
                startWorker();
            }

            display.setCurrent(screen);
            screen.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;
        } else if (displayable == visibleCategoriesList) {
            if (command == cmdDone) {
                // Writes the ticked entries straight into PlaceStore.typeEnabled. The store is
                // then reloaded for the new set of types and the map is redrawn.
                visibleCategoriesList.getSelectedFlags(PlaceStore.typeEnabled);
                screen.world.places.reloadEnabledTypes();
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.needsReload = true;
            }
        } else if (displayable == feedbackBox) {
            if (command == cmdCancel) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
            } else if (command == cmdOk && feedbackBox.getString().trim().length() > 0) {
                mode = 11;
                showProgress(Texts.pleaseWait);
                startWorker();
            }
        } else if (displayable == loginForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdLogin) {
                String user = loginUserField.getString();
                String password = loginPassField.getString();
                String currentMap = screen.world.mapName;
                // Login passes the current map name along with the credentials. The form stays up
                // until the client answers.
                screen.client.requestLogin(user, password, currentMap);
            }
        } else if (displayable == registerForm) {
            screen.world.canvas.setFullScreenMode(true);

            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdRegister) {
                byte gender = (byte) registerGenderChoice.getSelectedIndex();
                screen.client.requestRegister(registerUserField.getString(), registerPassField.getString(), registerConfirmField.getString(),
                        registerContactField.getString(), gender, 1986);
            }
        } else if (displayable == sharePlaceForm) {
            screen.world.canvas.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;

            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
            } else if (command == cmdDone) {
                screen.client.requestSharePlace(shareNameField.getString(), shareAddressField.getString(), shareDetailField.getString(),
                        Integer.toString(shareCategoryChoice.getSelectedIndex()));
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.toolbar.dirty = true;
            }
        } else if (displayable == this.findForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdSearch) {
                if (findRadiusField.getString().length() != 0) {
                    findRadiusField.getString();
                }

                // A new search starts from page 0 with no stored results, which the paging logic
                // on resultsForm relies on.
                screen.world.places.page = 0;
                screen.world.places.nSearch = 0;
                screen.world.canvas.client.requestSearch(findQueryField.getString(), findRadiusField.getString(), 0,
                        Integer.toString(findCategoryChoice.getSelectedIndex()));
            }
        } else if (displayable == statusMessageForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
            } else if (command == cmdOk) {
                screen.client.requestSetStatus(statusMessageField.getString());
                display.setCurrent(screen);
            }

            screen.setFullScreenMode(true);
            screen.world.canvas.toolbar.dirty = true;
        } else if (displayable == userInfoForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            }
        } else if (displayable == sendToFriendsForm) {
            handleSendCommand(command);
        } else if (displayable == resultDetailForm) {
            // The result index is computed from the current page and selection before the command
            // is checked, because Done needs it.
            int index = screen.world.places.page * 5 + resultsChoice.getSelectedIndex();

            if (command == cmdBack) {
                display.setCurrent(resultsForm);
            } else if (command == cmdDone) {
                // Search coordinates are converted with MapScreen.scaleX and scaleY before the
                // place is stored. The search id is kept with it, so the saved copy can be voted
                // on later.
                short x = (short) MapScreen.scaleX(screen.world.places.SearchPlaceXs[index]);
                short y = (short) MapScreen.scaleY(screen.world.places.SearchPlaceYs[index]);
                screen.world.places.addUserPlace(screen.world.places.SearchPlaceNames[index], screen.world.places.SearchPlaceAddresses[index],
                        screen.world.places.SearchPlaceInfos[index], x, y, screen.world.places.SearchPlaceIds[index]);
                display.setCurrent(resultsForm);
            }
        } else if (displayable == resultsForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdDetails) {
                if (resultsChoice.getSelectedIndex() >= 0) {
                    int index = resultsChoice.getSelectedIndex() + screen.world.places.page * 5;
                    resultNameField.setString(screen.world.places.SearchPlaceNames[index]);
                    resultAddressField.setString(screen.world.places.SearchPlaceAddresses[index]);
                    resultDetailField.setString(screen.world.places.SearchPlaceInfos[index]);
                    resultUserField.setString(screen.world.places.SearchPlaceUsers[index]);
                    resultRatingField.setString(Integer.toString(screen.world.places.SearchPlaceRatings[index]));
                    display.setCurrent(resultDetailForm);
                }
            } else if (command == cmdNext) {
                // The last loaded page is full: fetch the next page from the server
                if ((screen.world.places.page + 1) * 5 == screen.world.places.nSearch) {
                    screen.world.places.page++;
                    screen.world.canvas.client.requestSearch(findQueryField.getString(), findRadiusField.getString(), screen.world.places.page,
                            Integer.toString(findCategoryChoice.getSelectedIndex()));
                    return;
                }

                // Example: on page 0 with nSearch 5, the full page triggers a server request for
                // page 1. With nSearch 10, page 1 is already loaded and shown locally.
                if ((screen.world.places.page + 1) * 5 < screen.world.places.nSearch) {
                    screen.world.places.page++;
                    showResults();
                }
            } else if (command == cmdPrevious) {
                // Previous only moves back through pages already held in memory and never asks the
                // server.
                if (screen.world.places.page > 0) {
                    screen.world.places.page--;
                    showResults();
                }
            } else if (command == cmdShowOnMap) {
                if (resultsChoice.getSelectedIndex() >= 0) {
                    int index = screen.world.places.page * 5 + resultsChoice.getSelectedIndex();
                    short x = screen.world.places.SearchPlaceXs[index];
                    short y = screen.world.places.SearchPlaceYs[index];

                    // Only coordinates strictly inside the map's width and height are centred.
                    // Anything else shows a no-data notice that returns to the results.
                    if (x > 0 && x < screen.world.mapWidthUnits && y > 0 && y < screen.world.mapHeightUnits) {
                        screen.world.centerOn(x, y);
                        display.setCurrent(screen);
                        screen.world.canvas.setFullScreenMode(true);
                        return;
                    }

                    showInfo(Texts.noData, 1);
                    // the notice stays two seconds without holding up the event thread
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            restoreDisplay();
                        }
                    }.start();
                }
            } else if (command == cmdVote && resultsChoice.getSelectedIndex() >= 0) {
                // Marks the vote as coming from the results, so the vote form reads the id from
                // SearchPlaceIds.
                voteFromList = true;
                display.setCurrent(voteForm);
            }
        } else if (displayable == placesMenu) {
            handlePlacesMenuCommand(command);
        } else if (displayable == savedPlacesList) {
            // Rows follow the user place arrays, so the selected row indexes userPlaceXs,
            // userPlaceNames and the rest directly.
            int selectedIndex = savedPlacesList.getSelectedIndex();

            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdShowOnMap) {
                if (listMode == 1 && selectedIndex >= 0) {
                    screen.world.centerOn(screen.world.places.userPlaceXs[selectedIndex], screen.world.places.userPlaceYs[selectedIndex]);
                    display.setCurrent(screen);
                    screen.world.canvas.setFullScreenMode(true);
                    screen.world.canvas.toolbar.dirty = true;
                }
            } else if (command != cmdDetails && command != List.SELECT_COMMAND) {
                if (command == cmdDelete && selectedIndex >= 0) {
                    screen.world.places.removeUserPlace(screen.world.places.userPlaceNames[selectedIndex]);
                    savedPlacesList.delete(selectedIndex);
                }
            } else if (selectedIndex >= 0) {
                // Vote is offered only for places with a non-zero id. Places created locally have
                // id 0.
                if (screen.world.places.userPlaceIds[selectedIndex] != 0L) {
                    savedPlaceForm.addCommand(cmdVote);
                } else {
                    savedPlaceForm.removeCommand(cmdVote);
                }

                savedNameField.setString(screen.world.places.userPlaceNames[selectedIndex]);
                savedAddressField.setString(screen.world.places.userPlaceAddresses[selectedIndex]);
                // Details fill the form from the user place arrays at the same index, including
                // the notes as the description.
                savedDetailField.setString(screen.world.places.userPlaceNotes[selectedIndex]);
                display.setCurrent(savedPlaceForm);
            }
        } else if (displayable == receivedPlaceForm) {
            if (command == cmdBack) {
                display.setCurrent(receivedPlacesList);
            } else if (command == cmdShowOnMap) {
                int selectedIndex = receivedPlacesList.getSelectedIndex();
                // Uses the selected row of receivedPlacesList, which still points at the place
                // whose details are shown.
                screen.world.centerOn(screen.world.places.SharePlaceXs[selectedIndex], screen.world.places.SharePlaceYs[selectedIndex]);
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            }
        } else if (displayable == addFriendForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdOk) {
                screen.world.canvas.client.addFriendRequest(friendNameField.getString(), friendMessageField.getString());
            }
        } else if (displayable == friendsList) {
            int selectedIndex = friendsList.getSelectedIndex();

            if (command == cmdBack) {
                display.setCurrent(friendsMenu);
            } else if (command == cmdDelete) {
                if (selectedIndex >= 0) {
                    // The client is asked to remove the friend at this index. removeFriend deletes
                    // a row of friendsList by index.
                    screen.world.canvas.client.requestRemoveFriend(selectedIndex);
                    display.setCurrent(friendsList);
                }
            } else if (command == cmdBlock && selectedIndex >= 0) {
                screen.world.canvas.client.requestBlockFriend(screen.world.canvas.client.friendNames[selectedIndex]);
                display.setCurrent(friendsList);
            }
        } else if (displayable == friendRequestForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdAddFriend) {
                screen.world.canvas.client.addFriendRequest(requestNameItem.getText(), "");
            }

            // Any command on this form clears Popup.showing.
            Popup.showing = false;
        } else if (displayable == receivedPlacesList) {
            int selectedIndex = receivedPlacesList.getSelectedIndex();

            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdShowOnMap && selectedIndex >= 0) {
                screen.world.centerOn(screen.world.places.SharePlaceXs[selectedIndex], screen.world.places.SharePlaceYs[selectedIndex]);
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command != cmdDetails && command != List.SELECT_COMMAND) {
                if (command == cmdDelete && selectedIndex >= 0) {
                    screen.world.places.removeSharedPlace(screen.world.places.SharePlaceNames[selectedIndex]);
                    receivedPlacesList.delete(selectedIndex);
                }
            } else if (selectedIndex >= 0) {
                listMode = 3;
                receivedNameField.setString(screen.world.places.SharePlaceNames[selectedIndex]);
                receivedAddressField.setString(screen.world.places.SharePlaceAddresses[selectedIndex]);
                receivedDetailField.setString(screen.world.places.SharePlaceInfos[selectedIndex]);
                receivedSenderField.setString(screen.world.places.SharePlaceSenders[selectedIndex]);
                display.setCurrent(receivedPlaceForm);
            }
        } else if (displayable == friendsMenu) {
            handleFriendsMenuCommand(command);
        } else if (displayable == profileForm) {
            if (command == cmdBack) {
                display.setCurrent(friendsMenu);
            } else if (command == cmdOk) {
                screen.world.canvas.client.requestChangePassword(oldPasswordField.getString(), newPasswordField.getString(), confirmPasswordField.getString(),
                        profileContactField.getString(), Integer.toString(profileGenderChoice.getSelectedIndex()),
                        "1986");
                display.setCurrent(friendsMenu);
            }
        } else if (displayable == addFriendByIdForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdOk) {
                screen.world.canvas.client.requestUserById(friendIdField.getString());
            }
        } else if (displayable == this.noticeForm) {
            // OK returns to the map. Any other command may open login or register, and always
            // removes both of those commands again.
            if (command == cmdOk) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else {
                if (command == cmdLogin) {
                    display.setCurrent(loginForm);
                } else if (command == cmdRegister) {
                    display.setCurrent(registerForm);
                }

                noticeForm.removeCommand(cmdLogin);
                noticeForm.removeCommand(cmdRegister);
            }

            // The SMS text is "MAP DK " followed by the profile label and address. Afterwards the
            // SMS and Back commands are removed so the form no longer offers them.
            if (command == cmdSms) {
                SharedMapClient service = screen.client;
                service.sendSms(new StringBuffer("MAP DK ").append(service.profile.label).append(" ").append(service.profile.address)
                        .toString(), "8013", null, null);
                noticeForm.removeCommand(cmdSms);
                noticeForm.removeCommand(cmdBack);
            } else if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.toolbar.dirty = true;
                noticeForm.removeCommand(cmdSms);
                noticeForm.removeCommand(cmdBack);
            }

            Popup.showing = false;
        } else if (displayable == savedPlaceForm) {
            if (command == cmdBack) {
                display.setCurrent(savedPlacesList);
            } else if (command == cmdVote) {
                voteFromList = false;
                display.setCurrent(voteForm);
            }
        } else if (displayable == voteForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdVote) {
                long placeId;

                // The id comes from the selected search result or the selected saved place,
                // depending on voteFromList. The display returns to the list the vote was started
                // from.
                if (voteFromList) {
                    int index = resultsChoice.getSelectedIndex() + screen.world.places.page * 5;
                    placeId = screen.world.places.SearchPlaceIds[index];
                    display.setCurrent(resultsForm);
                } else {
                    placeId = screen.world.places.userPlaceIds[savedPlacesList.getSelectedIndex()];
                    display.setCurrent(savedPlacesList);
                }

                System.out.println(new StringBuffer("vote for : ")
                        .append(Integer.toString(voteChoice.getSelectedIndex() + 1))
                        .append(" id : ").append(placeId).toString());
                // The rating sent is the selected index plus one, so 1 to 5, together with the
                // comment and the place id.
                screen.world.canvas.client.requestVote(voteCommentField.getString(),
                        Integer.toString(voteChoice.getSelectedIndex() + 1),
                        Long.toString(placeId));
            }
        } else if (displayable == categoryPickList) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.world.canvas.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdSearch || command == List.SELECT_COMMAND) {
                // Looks up places near the map of the picked type index, then returns to the map.
                screen.world.places.findNearPlaces(categoryPickList.getSelectedIndex());
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            }
        } else if (displayable == blockList) {
            if (command == cmdBack) {
                display.setCurrent(friendsMenu);
            } else {
                int selectedIndex;

                if (command == cmdDelete && (selectedIndex = blockList.getSelectedIndex()) > -1) {
                    // Unblocking goes by name through the client. removeBlocked deletes the
                    // matching row of blockList.
                    screen.world.canvas.client.requestUnblockFriend(screen.world.canvas.client.blockedNames[selectedIndex]);
                }
            }
        } else if (displayable == blockForm) {
            if (command == cmdBack) {
                display.setCurrent(screen);
                screen.setFullScreenMode(true);
                screen.world.canvas.toolbar.dirty = true;
            } else if (command == cmdOk) {
                String name = blockNameField.getString();
                screen.client.requestBlockFriend(name);
            }
        } else if (displayable == eventSettingsForm) {
            handleEventSettingsCommand(command);
        }
    }

    /**
     * Each call starts a new thread running run, so mode and the fields run reads must be set
     * before calling.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Parses a built-in list of "name version size" entries separated by '|', then shows the
     * download list. Any parse error shows a connection error alert that returns to the options
     * menu.
     */
    private void showMapDownloads() {
        try {
            String[] maps = NetUtil.split("tphcm 1 250|hanoi 1 250", '|');
            mapVersions = new int[maps.length];
            mapSizesKb = new int[maps.length];
            mapDownloadList.deleteAll();

            for (int i = 0; i < maps.length; ++i) {
                String[] parts = NetUtil.split(maps[i], ' ');
                mapDownloadList.append(parts[0], null);
                mapVersions[i] = Integer.parseInt(parts[1]);
                mapSizesKb[i] = Integer.parseInt(parts[2]);
            }

            display.setCurrent(mapDownloadList);
        } catch (Exception ex) {
            showAlert(Texts.connectionError, optionsMenu);
        }
    }

    // Replaces characters that would break the request's value list
    private static String escape(String text) {
        // Spaces, '&' and '|' all become '_', so "a b|c" becomes "a_b_c" and cannot split the
        // '|'-separated value.
        return text.replace(' ', '_').replace('&', '_').replace('|', '_');
    }

    /**
     * Sends the escaped query with the map name. The response goes into the PlaceStore search
     * arrays, and onlineResultsChoice is refilled with the first nSearch names. Failures show a
     * connection error over the map.
     */
    private void searchOnline() {
        String query = escape(onlineQueryField.getString().trim());
        String params = new StringBuffer("?act=search&value=").append(query).append("|").append(screen.world.mapName).toString();

        try {
            screen.world.places.setSearchPlaces(new String(NetUtil.download(new StringBuffer(String.valueOf(baseUrl)).append(params).toString())));
            onlineResultsChoice.deleteAll();

            for (int i = 0; i < screen.world.places.nSearch; ++i) {
                onlineResultsChoice.append(screen.world.places.SearchPlaceNames[i], null);
            }
        } catch (Exception ex) {
            showAlert(Texts.connectionError, screen);
        }
    }

    /**
     * Clears the share fields and selects the first category, so each share starts from a blank
     * form.
     */
    public final void showSharePlace() {
        shareNameField.setString("");
        shareDetailField.setString("");
        shareAddressField.setString("");
        shareCategoryChoice.setSelectedIndex(0, true);
        display.setCurrent(sharePlaceForm);
    }

    /**
     * Resetting the title matters: with the share title, Done on addPlaceForm would send a share
     * request instead of saving a local place.
     */
    public final void showAddPlace() {
        addPlaceForm.setTitle(Texts.newPlace);
        placeNameField.setString("");
        detailField.setString("");
        addressField.setString("");
        display.setCurrent(addPlaceForm);
    }

    public final void showStatusMessage() {
        display.setCurrent(statusMessageForm);
    }

    /**
     * Rebuilds the friend checkboxes in client.friendNames order, which handleSendCommand relies
     * on when matching checked indices to names.
     */
    public final void showSendToFriends() {
        friendsChoice.deleteAll();
        sendNameField.setString("");
        sendAddressField.setString("");
        sendDetailField.setString("");

        for (int i = 0; i < screen.world.canvas.client.friendCount; i++) {
            String name = screen.world.canvas.client.friendNames[i];
            friendsChoice.append(name, null);
        }

        display.setCurrent(sendToFriendsForm);
    }

    public final void showFriendRequest(String name, String message) {
        // The name goes in its own item because Add Friend reads it back from requestNameItem. The
        // message gets a " : " prefix for display only.
        requestNameItem.setText(name);
        String text = new StringBuffer(" : ").append(message).toString();
        requestMessageItem.setText(text);
        display.setCurrent(friendRequestForm);
    }

    public final void showAddFriendById() {
        display.setCurrent(addFriendByIdForm);
    }

    public final void showFriendsMenu() {
        display.setCurrent(friendsMenu);
    }

    public final void showCategoryPicker() {
        // Selecting index 0 puts the picker back on the first type each time it opens.
        categoryPickList.setSelectedIndex(0, true);
        display.setCurrent(categoryPickList);
    }

    public final void showAddFriend(String name) {
        friendNameField.setString(name);
        friendMessageField.setString("");
        display.setCurrent(addFriendForm);
        System.out.println("show add friend request");
    }

    /**
     * Adds login and register commands so the user can go straight to either form. OK returns to
     * the map.
     */
    public final void showNoticeForm() {
        noticeItem.setText(Texts.loginRequired);
        noticeForm.addCommand(cmdLogin);
        noticeForm.addCommand(cmdRegister);
        returnDisplayable = screen;
        display.setCurrent(noticeForm);
    }

    /**
     * Swaps OK for Back and SMS. The next showInfo call adds OK again, and the SMS handler removes
     * the two extra commands.
     */
    public final void showSmsPrompt() {
        noticeForm.removeCommand(cmdOk);
        noticeForm.addCommand(cmdBack);
        noticeForm.addCommand(cmdSms);
        noticeItem.setText(Texts.smsPrompt);
        display.setCurrent(noticeForm);
    }

    /**
     * Copies the form's contact and gender choice into the client's profile, using the same fields
     * the profile form was filled from.
     */
    public final void saveProfile() {
        screen.world.canvas.client.profile.hint = profileContactField.getString();
        screen.world.canvas.client.profile.count = profileGenderChoice.getSelectedIndex();
    }

    /**
     * Appends the six logged-in entries only when exactly two entries exist, so repeated calls do
     * not duplicate them. The result has eight entries, matching cases 0 to 7.
     */
    public final void expandOnlineMenu() {
        if (onlineMenu.size() == 2) {
            onlineMenu.set(0, Texts.logout, null);
            onlineMenu.append(Texts.searchResults, null);
            onlineMenu.append(Texts.sharePlace, null);
            onlineMenu.append(Texts.addFriend, null);
            onlineMenu.append(Texts.blockUser, null);
            onlineMenu.append(Texts.friends, null);
            onlineMenu.append(Texts.events, null);
        }
    }

    /**
     * Expects the expanded eight-entry menu. Deleting index 2 six times removes the six appended
     * entries, leaving login and register.
     */
    public final void collapseMenu() {
        onlineMenu.set(0, Texts.login, null);
        onlineMenu.delete(2);
        onlineMenu.delete(2);
        onlineMenu.delete(2);
        onlineMenu.delete(2);
        onlineMenu.delete(2);
        onlineMenu.delete(2);
    }

    /**
     * Matches names ignoring case and removes only the first matching row.
     */
    public final void removeBlocked(String name) {
        for (int i = 0; i < blockList.size(); i++) {
            if (blockList.getString(i).equalsIgnoreCase(name)) {
                blockList.delete(i);
                return;
            }
        }
    }

    /**
     * Deletes the row at index, which must match the index used for the removal request.
     */
    public final void removeFriend(int index) {
        friendsList.delete(index);
    }
}
