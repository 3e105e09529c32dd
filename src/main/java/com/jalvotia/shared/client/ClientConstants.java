/*
 * Holds fixed client settings as public static fields: two tracking switches, the HTTPS server and
 * secure websocket endpoints, a local-notification switch, a block of numeric activity codes,
 * timing values, month and weekday label arrays, and two city lists. There are no methods and no
 * instances are needed, since every field is static and read straight through the class. Most
 * fields are final, but the activity codes are plain static ints and every array's elements can be
 * overwritten. Any change to them is shared by all code in the same process, so callers should
 * treat them as read-only.
 */
package com.jalvotia.shared.client;

/**
 * The class has only static fields and the implicit default constructor, so creating an instance
 * gives no access to anything the class name alone does not.
 */
public class ClientConstants {

    /**
     * Both tracking switches are final booleans set from literals, which makes them compile-time
     * constants. A check such as if (ENABLE_FIREBASE_TRACKING) is therefore a constant condition,
     * and flipping either value only takes effect once the code that reads it is recompiled.
     */
    public static final boolean ENABLE_FIREBASE_TRACKING = true;
    public static final boolean ENABLE_GOOGLE_TRACKING = true;

    /**
     * The scheme and host are joined from two literals, which Java folds into a single
     * compile-time constant string. The result has no trailing slash or path, so any code that
     * builds request URLs must add its own separator before appending an endpoint path.
     */
    public static final String SERVER_URI = "https://" + "webapp.service.example";
    /**
     * Unlike SERVER_URI, this value already carries a path and uses the secure websocket scheme,
     * so it is a complete address for a socket connection rather than a base to extend. It points
     * at a different host from SERVER_URI.
     */
    public static final String URL_WEBSOCKET = "wss://" + "app2.service.example" + "/room/chat";

    /**
     * This is a boxed Boolean rather than a primitive, so an if or a negation on it unboxes it.
     * Because it is final and initialized to false, it can never be null here, so that unboxing
     * cannot throw.
     */
    public static final Boolean SHOW_LOCALNOTIFICATION = false;

    /**
     * These five codes run consecutively from 251 to 255, one per activity kind, so each code is
     * distinct within this block. They are not final, which means they are not compile-time
     * constants: they cannot be used as switch case labels, and any code can reassign one at
     * runtime for the whole process.
     */
    public static int ACTIVITY_TRIAL = 251;
    public static int ACTIVITY_APPOINTMENT = 252;
    public static int ACTIVITY_FINISH_DAY = 253;
    public static int ACTIVITY_SAMPLE_KIT = 254;
    public static int ACTIVITY_BLOG_READ = 255;

    /**
     * This is a single support contact address held as a plain string constant. Nothing in this
     * class validates or formats it.
     */
    public static final String SIGN_IN_TROUBLE_EMAIL_ID = "support@service.example";

    /**
     * This is an int with no unit stated in the code, so any caller must know the unit the
     * receiving API expects before passing it on.
     */
    public static final int SERVER_TIMEOUT = 70000;

    /**
     * This is a long rather than an int, so arithmetic that involves it is carried out in long.
     * Because the name uses snake case unlike the other fields, lookups by name must match it
     * exactly.
     */
    public static final long sync_frequency_minutes = 60;

    // Month Abbreviation
    public static final String[] montharr = new String[]{"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    /**
     * Together with the abbreviation array above, this array holds twelve entries where index 0 is
     * January and index 11 is December. A one-based month such as 3 for March must first have 1
     * subtracted, giving index 2, and any index outside 0 to 11 throws
     * ArrayIndexOutOfBoundsException. The final keyword fixes only the array reference, so
     * individual elements can still be replaced.
     */
    public static final String[] montharr_fullname = new String[]{"JANUARY",
            "FEBRUARY",
            "MARCH",
            "APRIL",
            "MAY",
            "JUNE",
            "JULY",
            "AUGUST",
            "SEPTEMBER",
            "OCTOBER",
            "NOVEMBER",
            "DECEMBER"};

    /**
     * The seven labels start at Sunday, which is index 0. A java.util.Calendar DAY_OF_WEEK value,
     * where 1 means Sunday and 7 means Saturday, needs 1 subtracted before it is used as an index;
     * for example, 4 for Wednesday maps to index 3, which is "WED".
     */
    public static final String[] weekDays = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /**
     * This and the next field are boxed Integer values that are unboxed whenever they are used in
     * arithmetic. The value 4 is not converted or range-checked anywhere in this class.
     */
    public final static Integer daysToShowWeightQuestion = 4;
    /**
     * No unit is attached to this value in the code, so anyone reading it must apply whatever unit
     * the code that consumes it expects.
     */
    public final static Integer timeForSync = 1;

    /**
     * This short list has seven entries, with "Others" last as a catch-all choice. "Delhi NCR" and
     * "Others" do not appear in CITIESOLD, so a value chosen from this list will not always find a
     * match in the longer array.
     */
    public static final String[] CITIES = new String[]{

            "Bangalore","Chennai","Delhi NCR","Hyderabad","Mumbai","Pune","Others"

    };

    /**
     * This longer list contains repeated names, such as "Mundra", "Nanded", "Nellore", "Pali" and
     * "Panvel", so its length is not a count of distinct places. A lookup like indexOf returns the
     * first occurrence, and building a set from it collapses the repeats. It is also not strictly
     * sorted, since "Surat" sits between "Sabroom" and "Sagar", so Arrays.binarySearch on it does
     * not meet that method's precondition.
     */
    public static final String [] CITIESOLD = new String[]{

        "Abohar","Abu Road","Acharapakkam","Achra","Adakamaranahalli","Adambakkam","Adilabad","Adimali","Adipur",
        "Adyar","Agartala","Agatti Island","Agra","Agucha","Ahmadabad","Ahmednagar","Aizawl","Ajmer","Akola",
        "Alang","Alangulam","Alibag","Aligarh","Alipore","Alirajpur","Allahabad","Alleppey","Alwar","Ambad",
        "Ambala Cantonment","Ambatturai","Ambernath","Amingaon","Amini Island","Amreli","Amritsar","Ana","Anand",
        "Anandpur Sahib","Anantapur","Anaparti","Andheri East","Andorth Is","Androth Is","Angul","Anijengo","Anjar",
        "Ankleshwar","Anuppur","Arakkonam","Ariyalur","Arnala","Aroor","Aslali","Attari","Auraiya","Aurangabad",
        "Azhikkal","Babarpur","Badagara","Badami","Baddi","Bagdogra","Baghamara","Bahabal Pur","Bahadurgarh",
        "Bahraich","Baindur","Bairgania","Balanagar","Balangir","Balasore","Balet","Ballabgarh","Ballia","Balotra",
        "Balrampur","Balurghat","Banbasa","Banddar","Bandra","Bangalore","Bangarapet","Bankot","Bankura","Banswara",
        "Baramati","Baran","Barauni","Barbil","Bareilly","Bargarh","Bargawan","Bari Brahmana","Barmer","Barnala",
        "Baroda","Barotiwala","Barpeta","Barsora","Barwala","Basni","Bassain","Basti","Bathinda","Bauda","Bavla",
        "Bawal","Bedi","Beed","Belapur","Belekeri","Belgaum","Bellary","Beltola","Berhni","Betul","Beypore",
        "Beyt","Bhaddi","Bhadohi","Bhadrakh","Bhagwa","Bharatpur","Bharuch","Bhatinda","Bhatkal","Bhavnagar",
        "Bhawanigarh","Bhayandar","Bheemunipatnam","Bhetapara","Bhilai","Bhilwara","Bhimasar",
        "Bhimavaram","Bhimnagar","Bhind","Bhithamore","Bhiwandi","Bhiwani","Bhopal",
        "Bhubaneswar","Bhuj","Bhusawal","Bidar","Bijapur","Bikaner","Bilaspur","Bilimora","Bistupur","Bitra",
        "Bokaro Steel City","Bolanganj","Bombay","Bongaigaon","Boranada","Borawar","Borliai Mandla","Borya","Broach",
        "Budaun","Budge Budge","Bulsar","Bundala","Calingapatam","Cambay","Cannanore","Car Nicobar","Carijam","Chakan",
        "Champai","Chamurci","Chanasma","Chandbali","Chandigarh","Chandrapur","Changrabandha","Chapora","Chawapayal",
        "Chaziabad","Chengalpattu","Chengannur",
        "Chennai","Chetlat","Chetpet","Chhatarpur","Chidambaram","Chikaballur","Chikalthana",
        "Chimakurthy","Chinchvad","Chinchwad Station","Chiplun","Chirala","Chirkunda","Chittoor",
        "Chittorgarh","Cholapuram","Choolai","Churu","Cochin","Coimbatore","Colochel","Cooch Behar",
        "Coondapur","Coonoor","Cornwallis","Cossipore","Cuddalore","Cuddapah","Cuttack","Dabhol Port",
        "Dabolim","Dadra","Dadri","Dahanu","Dahej","Dahez SEZ","Dalu","Daman","Damoh","Dantiwara","Daparizo",
        "Dappar","Darjeeling","Darranga","Dashrath Puri","Dasrath","Datia","Daulatabad","Dausa","Dawki","Deesa (Disa)",
        "Dehra Dun","Dehri","Delhi","Demagir","Deogad","Deogarh","Deoria","Deparizo","Dera Bassi",
        "Dewas","Dhalaighat","Dhamara","Dhamra Port","Dhanbad","Dhanu-shkodi","Dhar","Dharamsala",
        "Dharamtar","Dharapuram","Dharchula","Dharmapuri","Dharuhera","Dharwad","Dhemaji","Dhenkanal","Dholera",
        "Dholka","Dholpur","Dhubri Steamerghat","Dhule","Dibrugarh","Dighi (Pune)","Dimapur",
        "Dindigul","Dindori","Diu","Div","Dronagiri","Dungapur","Durgapur","Dwarka","Edappally","Egmore","Eloor",
        "Elphinstone Harbour","Eluru","Ennore","Ernakulam","Erode","Etah","Falta","Farakka","Faridabad","Faridkot",
        "Fatehgarh Sahib","Fatehpur","Firozabad","Firozpur","Gajapati","Gajraula","Galgalia","Ganderbal","Gandhar",
        "Gandhidham","Gandhinagar","Gangaikondan","Ganganagar","Gangavaram","Gangtok","Ganjam",
        "Ganjam","GardenReach","Garhi Harsaru","Garhwa","Gauhati (Panidi)","Gauriphanta","Gautam Budh Nagar","Gaya",
        "Gede","Getandah","Ghasuapara","Ghaziabad","Ghogha","Ghojadanga","Gitaldah Road","Goa","Goalpara","Godhra",
        "Gogha","Golaghat","Golakganj","Gonda","Gopalpur","Gorakhpur","Greater Nodia","Gudur",
        "Gulabpura","Gulbarga","Gumla","Gummidipoondi","Guna","Gunji","Guntur","Gurdaspur","Gurgaon",
        "Guwahati","Gwalior","Hailakandi","Haldia","Haldibari","Halol","Hangarkatta","Hanumangarh","Haora",
        "Harda","Hardoi","Harnai","Haryana","Hassan","Hatisar","Hazira","Hilli","Himachal Pradesh","Hindupur",
        "Hingalganj","Hingoli","Hirapur","Hissar","Honavar","Honawar","Hoshiarpur","Hospet","Hosur","HoSUR ICD","Howrah",
        "Hubli","Hyderabad","Idukki","Imphal","Indapur","Indore","Indrad","Ingau","Irungattukottai","Itanagar",
        "Jabalpur","Jafarabad","Jagatsinghpur","Jagdalpur","Jahanabad","Jaigad","Jaigaon","Jaipur","Jaisalmer",
        "Jaitapur","Jajpur","Jakhau","Jalandhar","Jalgaon","Jalna","Jalore","Jalpaiguri","Jammu",
        "Jamnagar","Jamshedpur","Janaula","Jarwa","Jaunpur","Jayanagar","Jehanabad","Jeypore","Jhabua",
        "Jhagadia","Jhalawar","Jharsuguda","Jhulaghat (Pithoragarh)","Jhunjhunu","Jodhpur",
        "Jodia","Jogbani","Jorhat","Jullundur","Junagadh","Kachigam","Kadmat Is","Kagal","Kaikalur","Kailashahar",
        "Kakinada","Kakrala","Kala Amb","Kalahandi","Kalamboli","Kallai","Kalpeni Island","Kalyan",
        "Kalyangadh","Kamalpur","Kampur","Kanara","Kancheepuram","Kanchipuram","Kandhamal",
        "Kandla","Kankudy","Kanpur","Kanyakumari","Kapadra (Surat)","Kapurthala","Karaikal","Karamadi",
        "Karamsad","Karanja","Karauli","Karbi Anglong","Karedu","Karegaon","Karimganj","Karimnagar",
        "Karnal","Karur","Karwar","Kasargod","Kashipur","Kasrawad","Katarniyaghat","Kathinhar","Katni","Kattupalli",
        "Kattupalli Port","Kavaram Is","Kavi","Kel Sahar Subdivision","Kelshi","Kelwa","Kendrapara","Kendujhar",
        "Keonjhar","Keshod","Khajuraho","Khalapur","Khambhaliya","Khambhat","Khamgaon","Khammam","Khandsha",
        "Kharagpur","Kharsawan","Khatauli","Khatima","Kheda","Kheda Dhar","Kheri",
        "Khodiyar","Khopoli","Khopta","Khowai","Khowaighat","Khunwa","Khurda","Khurja","Kilakari",
        "Kiltan","Kiranpani","Kishtwar","Kochi","Kodambakkam","Kodarma (Koderma)","Kodinar","Kodungallur","Koheshwar",
        "Koilthottum","Koka","Kokrajhar","Kolabira","Kolar","Kolhapur","Kolkata","Kollam",
        "Konarak","Kondiapetnam","Koraput","Koregaon","Kota","Kotawalighat (Mohedipur)","Kotda","Kothagudem","Kottayam",
        "Kottivakkam","Kovalam","Kovilpatti","Kovvur","Koyambedu","Kozhikkode",
        "Kozhikode","Kril","Krishnagiri","Krishnapatnam","Kulasekarapanam","Kulgam","Kulu",
        "Kumbakonam","Kumbharu","Kumhrar","Kunauli","Kundapur","Kundla","Kundli","Kushinagar","Kutch",
        "Lakhimpur","Lakshadweep","Lalakua","Lalgadi","Lalgola Town","Lalru","Lapanga","Latu Bazar",
        "Latur","Leapuram","Leh","Lilabari","Lkoyali","Lohardaga","Loni","Loni Kalbhor","Lucknow","Ludhiana",
        "Machhiwara","Madanganj","Madgaon","Madho Singhana","Madurai","Maduranthakam",
        "Magdalla","Mahabaoobnagar","Mahad","Maharajganj","Mahbubnagar","Mahe","Mahendraganj","Mahesana",
        "Mahisasan","Mahurighat","Mahuva","Mainpuri",
        "Makrana","Malanpur","Malappuram","Malda","Maliwada","Mallipuram","Malpe","Malur","Malwan","Mamidipally",
        "Manalithara","Mandapam","Mandideep","Mandsaur","Mandvi","Mandwa",
        "Mangalore","Mangrol","Manikarchar","Mannur","Manori","Mansa","Manu",
        "Marmagao (Marmugao)","Maroli","Marripalem",
        "Masulipatnam", "Mathilakam","Mathura","Mau","Mavalli","Mayabandar","Mayurbhanj",
        "Meadows","Medak","Medinipur","Meerut","Metia Bruz",
        "Mettupalayam","Mettur","Metwad","Minicoi","Miraj","Mithivirdi",
        "Moga","Mohali","Mohanbari","Mora","Moradabad","Morbi","Moreh","Morena","Morigaon",
        "Muhammadpur","Mul Dwarka","Mulgund","Mulund","Mumbai","Munabao","Mundra","Mundra","Munger",
        "Muppireddipally","Murad","Muzaffarnagar",
        "Muzaffarpur","Mylapore","Mysore","Nadiad","Nagaon","Nagappattinam","Nagaur","Nagercoil",
        "Nagpur","Najibabad","Nalagarh","Nalbari","Namakkal","Namkhana","Namkum","Nampong","Nancowrie",
        "Nanded","Nanded","Nandgaon","Nanguneri","Nasik","Navabunder",
        "Navaspur","Navi Mumbai","Navlakhi","Nawanshahar","Nayagarh","Neamari Stemerghat","Neemrana",
        "Neemuch","Nellore","Nellore","Nepalgunj Road","New Delhi","New Mangalore",
        "New Tuticorin","Newapur","Neyveli","Nhave","Nidadavole","Nilgiris","Nilokheri","Nindakara",
        "Nivti","Nizamabad","Noida","Nuapada","Nuh","Okha","Old Raghna Bazar","Ongole","Onjal","Orissa","Osmanabad",
        "Padi","Padra","Padubidri","Pakwara (Moradabad)","Pal","Palakkad","Palamu",
        "Palani","Palasa","Paldi","Palej","Palghar","Palghat","Pali","Pali","Palshet","Pamban","Panaji Port",
        "Panambur","Panchkula","Paneli","Panipat","Panitankit (Nazalbari)","Panjim",
        "Panki","Panna","Panoli","Pantnagar","Panvel","Panvel","Paradip Garh","Paradip Port","Parantij",
        "Parbhani","Parwanoo","Pasighat","Patancheru","Pathankot","Patiala","Patli","Patna","Patparganj","Payyannur",
        "Peenya","Perambalur",
        "Periyapalayam","Perundurai","Perungalathur","Petrapole Road","Phulbari","Phursungi","Pilibhit","Pimpri",
        "Pindhara","Pipavav (Victor) Port","Pithampur","Pondicherry","Ponnani",
        "Ponneri","Porbandar","Port Blair","Port Indai","Port Pipavav",
        "Portonovo","Positra","Prantij","Pratapganj","Pratapgarh","Puducherry","Pudukkottai","Pulicat",
        "Pulivendula","Pune","Purangad","Puri","Puttaparthi",
        "Puzhal","Quilon","Quthbullapur","Raddipalam","Radhikapur",
        "Rae Bareli",
        "Raichur","Raigad","Raili","Raipur","Rairangpur","Raisen",
        "Raj Nandgaon","Rajahmundry","Rajakkamangalam",
        "Rajgarh","Rajkot","Rajnandgaon","Rajouri","Rajpuri",
        "Rajsamand","Rajula","Ramagundam","Ramanathapuram","Ramban",
        "Rameshwaram","Ramgarh","Rampur","Ramtek","Ranaghat","Ranasthalam","Ranchi","Rania","Ranipet",
        "Ranpar","Ratlam","Ratnagiri","Raviryal","Raxaul","Rayapalayam","Redi","Renigunta",
        "Revdanda","Rewa",
        "Rewari","Roha","Rohtak","Roorkee","Rourkela","Royapuram","Rozi","Rudrapur","Rupnagar","Rupsi","Ryngku",
        "Sabarmati","Sabroom","Surat","Sagar","Saharanpur","Sahibabad","Sahnewal",
        "Salaya","Salem","Salt Lake","Samalkot","Sambalpur","Samrala",
        "Sanand","Sanathnagar","Sanganer","Sangli","Sangrur","Sardar","Saroli",
        "Satara","Satna","Satpati","Satyavedu","Sawai Madhopur","Secunderabad","Sehore",
        "Selu","Sendhwa","Shahada","Shahapur","Shahdol",
        "Shahjahanpur","Shajapur","Shamli","Shella Bazar","Sheopur","Shertallai","Shillong","Shimoga","Shiroda","Shirola",
        "Shirur","Shivpuri","Sholapur","Sholinghur","Shopian","Shriwardhan","Sibsagar","Siddapur","Siddharthnagar",
        "Sidhi","Sihor","Sika","Sikar","Sikkim","Silchar","Siliguri","Silvassa","Sima Navabunder","Simbhour Port","Simla","Simor",
        "Sinbhour","Sindhudurg","Singanallur","Singhabad","Singrauli","Sinnar","Sirohi","Sirpur",
        "Siruseri","Sitai","Sitapur","Sitarganj","Sivakasi","Sokhana","Solan",
        "Solapur","Sonabarsa","Sonauli","Sonepur","Sonipat","Sri Muktsar Sahib","Srimantapur",
        "Srinagar","Sriperumbudur","St Kabir Nagar","Startrack","Sukhia Pokhari","Sunam","Sundargarh",
        "Surajpur","Surasani","Sutarkandi","Tadri","Talaja","Talegoan","Taliparamba","Talpona","Talwara",
        "Tamilnada","Tankari","Tarapur","Tarn Taran","Tellicherry","Tenkasi","Tezpur","Tezu","Thal"
            ,"Thana","Thane","Thanjavur","Theni","Thimmapur","Thirruvallur","Thiruvananthapuram","Thiruvarur",
        "Thoppumpady","Thopputhurai","Thrissur","Tikamgarh","Tikonia","Tinsukia","Tiruchengodu","Tiruchirapalli",
        "Tirukkadayyur","Tirunelveli","Tirupati","Tiruppur","Tirur","Tiruvallur","Tiruvannamalai","Tiviri",
        "Tondi","Tondiarpet","Toranagallu","Tranquebar","Trombay","Tudiyaliur","Tughlakabad","Tumkur","Tuna","Tungi","Tuticorin","Udaipur","Udhampur","Udupi",
        "Ujjain","Ultapani","Ulwa","Ulwe","Umaria","Umarsadi","Umbergaon",
        "Una","Uran","Uttan","Vadarevu","Vadinar","Vadodara","Valasaravakkam","Valinokkam","Valsad","Valvada",
        "Vansi Borsi","Vapi","Varanasi","Varavda",
        "Varsova","Vasco da Gama","Vazhinjam",
        "Vellore","Vemgira",
        "Vengurla","Veppalodai","Veraval","Verna",
        "Vidisha","Vidyanagar","Vijapur","Vijayanagar","Vijayawada",
        "Vijaydurg","Vilayat","Village Namaya Shipkila",
        "Viluppuram","Virudhunagar","Visakhapatnam","Visnagar","Vizag","Vizagapatanam","Wada","Waghodia","Wai","Waluj (Aurangabad)",
        "Warangal","Wardha","Warora","Warrangal","Washim","Yanam","Yavatamal","Yercaud","Ziro"};

}
