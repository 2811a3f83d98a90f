package drasatro.portal.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.mongodb.ConnectionString;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.util.ConfigFilePath;
import drasatro.portal.webappsecurity.PortalSecurityFactory;

/**
 * defaultConnectionConfiguration reads this value reflectively to locate the JSON, so moving the
 * settings file only needs this value changed.
 */
@ConfigFilePath("/media/disk2/websites/techdemo/zc-portal/database.json")
public abstract class PortalDatabaseConnectionConfiguration implements Serializable
{
    private static final long	serialVersionUID		= -7179089668987466819L;
        
    public abstract String								server();
    public abstract int									port();
    public abstract String								userName();
    public abstract String								password();
    public abstract String								database();
    public abstract String								authMechanism();
    public abstract long								connectTimeout();
    public abstract long								socketTimeout();
    public abstract String								appName();
    public abstract boolean								directConnection();
    public abstract DatabaseDriverInformation			databaseDriverInformation();
    public abstract List<PortalDatabaseCollection>		collections();
    public abstract List<PortalDatabaseIndex>			indexes();
    
    public final ConnectionString toURI()
    {
    	try
    	{
	    	// Timeouts go in as connectTimeoutMS and socketTimeoutMS, so the stored values are
	    	// milliseconds; the %s for directConnection renders as "true" or "false".
	    	final String 	format 	= "mongodb://%s:%s@%s:%d/%s?connectTimeoutMS=%d&socketTimeoutMS=%d&authMechanism=%s&appName=%s&directConnection=%s";
	    	final String 	uri 	= String.format(format , 
					    			                        URLEncoder.encode(userName() , "UTF-8") ,
									                        URLEncoder.encode(password() , "UTF-8") ,
									                        URLEncoder.encode(server() , "UTF-8") ,
									                        port() ,
									                        URLEncoder.encode(database() , "UTF-8") ,
									                        connectTimeout() ,
									                        socketTimeout() ,
									                        URLEncoder.encode(authMechanism() , "UTF-8") ,
									                        URLEncoder.encode(appName() == null ? "" : appName() , "UTF-8") ,
	    													directConnection());	    	
	    	return new ConnectionString(uri);
    	}
    	catch (Exception t)
    	{
    		// Wraps the checked encoding exception and the driver's rejection of a malformed URI,
    		// so callers need no throws clause.
    		throw new RuntimeException(t);
    	}
    }
    
    /**
     * Optional driver metadata read from the "driver" JSON object; parse builds one only when that
     * key exists, otherwise databaseDriverInformation() returns null.
     */
    public static abstract class DatabaseDriverInformation implements Serializable
    {
        private static final long	serialVersionUID		= -699822864562339372L;
        
        public abstract String driverPlatform();
       
        public abstract String driverVersion();
        
        public abstract String driverName();
    }
        
    /**
     * If the ConfigFilePath annotation were not found, getAnnotation would return null and value()
     * would throw before any file is read.
     */
    public static PortalDatabaseConnectionConfiguration defaultConnectionConfiguration()
    {
    	final Class<?>				klass 		= PortalDatabaseConnectionConfiguration.class;
    	final ConfigFilePath		configFilePath 	= klass.getAnnotation(ConfigFilePath.class);			
		final String				path	 	= configFilePath.value();
		final String				json 		= DrasatroPortalApplication.readString(path);
		
		return parse(json);
	}
        
    @SuppressWarnings("unused")
	private static PortalDatabaseConnectionConfiguration parse(String json)
    {
        
        try
        {
        	// Reused for the user and then the password, each decrypted right after its blank
        	// check.
        	String											encryptedValue			= null;
        	// Without a target type Gson maps JSON objects to LinkedTreeMap, arrays to lists and
        	// every number to Double, which is why numeric settings below are cast to Double and
        	// then narrowed.
        	final Gson										gson 					= new GsonBuilder().serializeNulls().create();			
        	final LinkedTreeMap<String , Object>			root 					= gson.fromJson(json , LinkedTreeMap.class);
        	
        	final String 									server 					= (String) root.get("server");
        	if(server == null || server.strip().isEmpty())
        	{
        		throw new RuntimeException("server node is missing or null in database configuration json");
        	}
        	// Defaults to 27017 only when the key is absent; a value such as 27017.0 becomes
        	// 27017, while a present but null "port" fails on unboxing.
        	final int  										port 					= !root.containsKey("port") ? 27017 : 
        																				((Double) root.get("port")).intValue();
        	encryptedValue 															= (String) root.get("user");
        	if(encryptedValue == null || encryptedValue.strip().isEmpty())
        	{
        		throw new RuntimeException("user node is missing or null in database configuration json");
        	}
        	// One factory instance serves both decrypt calls.
        	final PortalSecurityFactory						portalSecurityFactory 	= new PortalSecurityFactory();
        	
        	final String 									user 					= portalSecurityFactory.decrypt(encryptedValue);
        	
        	encryptedValue 															= (String) root.get("password");
        	if(encryptedValue == null || encryptedValue.strip().isEmpty())
        	{
        		throw new RuntimeException("password node is missing or null in database configuration json");
        	}
        	final String 									password 				= portalSecurityFactory.decrypt(encryptedValue);
        	final String 									database 				= (String) root.get("database");
        	if(database == null || database.strip().isEmpty())
        	{
        		throw new RuntimeException("database node is missing or null in database configuration json");
        	}
        	final String 									authMechanism 			= (String) root.get("authMechanism");
        	if(authMechanism == null || authMechanism.strip().isEmpty())
        	{
        		throw new RuntimeException("authMechanism node is missing or null in database configuration json");
        	}
        	// Both timeouts default to 120000 ms when their keys are absent; a present key must
        	// hold a number.
        	final long  									connectTimeout 			= !root.containsKey("connectTimeout") ? 120000L : 
                                                                                        ((Double) root.get("connectTimeout")).longValue();
        	final long  									socketTimeout 			= !root.containsKey("socketTimeout") ? 120000L : 
                                                                                        ((Double) root.get("socketTimeout")).longValue();
        	// appName may remain null; toURI substitutes an empty string for it.
        	final String									appName					= !root.containsKey("appName") ? null : 
        																				(String) root.get("appName");
        	// The JSON key is "direct", not "directConnection"; absence means true.
        	final boolean									directConnection		= !root.containsKey("direct") ? true : 
        																				((Boolean) root.get("direct")).booleanValue();
        																			
        	DatabaseDriverInformation						databaseDriverInformationObject = null;
        	
        	// Driver values are read as strings; a missing sub-key leaves the matching accessor
        	// returning null.
        	if(root.containsKey("driver"))
        	{
        		@SuppressWarnings("unchecked")
				final LinkedTreeMap<String , String>			driverNode						= (LinkedTreeMap<String , String>) root.get("driver");
        		final String 									driverPlatform 					= driverNode.get("driverPlatform");            	
        		final String 									driverVersion 					= driverNode.get("driverVersion");
        		final String 									driverName 						= driverNode.get("driverName");
        		
        		databaseDriverInformationObject = new DatabaseDriverInformation()
        		{        			
					private static final long serialVersionUID = -1610730254512629682L;

					@Override
					public String driverPlatform()
					{
						return driverPlatform;
					}
					
					@Override
					public String driverVersion()
					{
						return driverVersion;
					}
					
					@Override
					public String driverName()
					{
						return driverName;
					}
				};
        	}
        	
        	// Copied into a final local because databaseDriverInformationObject is assigned twice
        	// and so cannot be captured by the anonymous class below.
        	final DatabaseDriverInformation					databaseDriverInformation = databaseDriverInformationObject;
        	
        	// "collections" is mandatory, whereas a missing "indexes" only leaves indexes null.
        	if(!root.containsKey("collections"))
        	{
        		throw new RuntimeException("collections node not found in database configuration json");
        	}
        	
        	@SuppressWarnings("unchecked")
			final List<Object>								collectionsNode			= (List<Object>) root.get("collections");
        	final List<PortalDatabaseCollection>			collections				= parseCollections(collectionsNode);
        	
        	@SuppressWarnings("unchecked")
			final List<Object>								indexesNode				= (List<Object>) root.get("indexes");
        	// indexes is null both when the node is absent and when parseIndexes sees an empty
        	// array, so consumers must check for null rather than emptiness.
        	final List<PortalDatabaseIndex>					indexes					= indexesNode == null ? null : parseIndexes(indexesNode);
        	
        	// Every accessor returns a value captured above; nothing can change the settings after
        	// parsing.
        	return new PortalDatabaseConnectionConfiguration()
        	{
				private static final long	serialVersionUID	= -3769658853097685779L;

				@Override
				public String server()
				{	
					return server;
				}

				@Override
				public int port()
				{
					return port;
				}

				@Override
				public String userName()
				{
					return user;
				}

				@Override
				public String password()
				{
					return password;
				}

				@Override
				public String database()
				{
					return database;
				}

				@Override
				public String authMechanism()
				{
					return authMechanism;
				}

				@Override
				public long connectTimeout()
				{
					return connectTimeout;
				}

				@Override
				public long socketTimeout()
				{
					return socketTimeout;
				}

				@Override
				public String appName()
				{
					return appName;
				}

				@Override
				public boolean directConnection()
				{
					return directConnection;
				}

				@Override
				public DatabaseDriverInformation databaseDriverInformation()
				{
					return databaseDriverInformation;
				}

				@Override
				public List<PortalDatabaseCollection> collections()
				{
					return collections;
				}

				@Override
				public List<PortalDatabaseIndex> indexes()
				{
					return indexes;
				}
			};
        }
        catch (Exception error)
        {
           // Also catches ClassCastException and NullPointerException raised when a JSON value has
           // the wrong type or is null, so every bad file surfaces as one RuntimeException.
           throw new RuntimeException(error);
        }
     }

	/**
	 * A string element becomes an uncapped collection; an object element becomes a capped one with
	 * maxSize and maxDocuments. For ["log",
	 * {"name":"events","maxSize":1048576,"maxDocuments":1000}] the result is log uncapped and
	 * events capped at 1048576 and 1000. Elements of any other type are skipped without error, and
	 * an object lacking either number throws on unboxing.
	 */
	@SuppressWarnings("unchecked")
	private static List<PortalDatabaseCollection> parseCollections(List<Object> rootNode)
    {
        final ArrayList<PortalDatabaseCollection>	collections 	= new ArrayList<>();
        
        for (Object object : rootNode)
        {
        	if(object instanceof String name)
        	{        		
				collections.add(new CollectionDefinition(name));
        	}
        	else if(object instanceof LinkedTreeMap)
        	{
        		final LinkedTreeMap<String , Object>			map 			= (LinkedTreeMap<String , Object>) object;        		
        		final String 									name 			= (String) map.get("name");
        		final long             							maxSize 		= ((Double) map.get("maxSize")).longValue();
        		final long             							maxDocuments 	= ((Double) map.get("maxDocuments")).longValue();
				
				collections.add(new CollectionDefinition(name,maxSize,maxDocuments));
        	}
        }
        
        return collections;
    }
    
	/**
	 * Returns null rather than an empty list for an empty array. Each element must be an object
	 * with non-blank "on" and "name" and a non-empty "fields" array; the first element that breaks
	 * this aborts the whole configuration.
	 */
	@SuppressWarnings("unchecked")
	private static List<PortalDatabaseIndex> parseIndexes(List<Object> rootNode)
    {
        
        if(rootNode.isEmpty())
        {
           return null;
        }
        
        final ArrayList<PortalDatabaseIndex>	list	= new ArrayList<>();
        
        for (Object object : rootNode)
        {
           final LinkedTreeMap<String, Object> 	node = (LinkedTreeMap<String, Object>) object;

           if (!node.containsKey("on"))
           {
              throw new RuntimeException("Missing node value \"on\" in PortalDatabaseConnectionConfiguration.parseIndexes");
           }

           final String collection = (String) node.get("on");

           if (collection == null || collection.strip().isEmpty())
           {
              throw new RuntimeException("NUll or empty node value \"on\" in PortalDatabaseConnectionConfiguration.parseIndexes");
           }

           if (!node.containsKey("name"))
           {
              throw new RuntimeException("Missing node value \"name\" in PortalDatabaseConnectionConfiguration.parseIndexes");
           }

           final String name = (String) node.get("name");

           if (name == null || name.strip().isEmpty())
           {
              throw new RuntimeException("NUll or empty node value \"name\" in PortalDatabaseConnectionConfiguration.parseIndexes");
           }

           if (!node.containsKey("fields"))
           {
              throw new RuntimeException("Missing node value \"fields\" in PortalDatabaseConnectionConfiguration.parseIndexes");
           }

           // The cast is unchecked, so the element types inside "fields" are not verified here.
           final List<String> fields = (List<String>) node.get("fields");

           if (fields == null || fields.isEmpty())
           {
              throw new RuntimeException("Null or empty node value \"fields\" in PortalDatabaseConnectionConfiguration.parseIndexes");
           }

           // The three flags default to false when absent; a key present with a null value fails
           // on unboxing.
           final boolean 	unique 	= node.containsKey("unique") ? (Boolean) node.get("unique") : false;
           final boolean 	sparse 	= node.containsKey("sparse") ? (Boolean) node.get("sparse") : false;
           final boolean 	background 	= node.containsKey("background") ? (Boolean) node.get("background") : false;

           final PortalDatabaseIndex portalDatabaseIndex = new PortalDatabaseIndex()
           {
            private static final long	serialVersionUID	= -5605322386944915933L;

              @Override
              public String on()
              {
                 return collection;
              }

              @Override
              public String name()
              {
                 return name;
              }

              @Override
              public boolean isUnique()
              {
                 return unique;
              }

              @Override
              public boolean isSparse()
              {
                 return sparse;
              }

              @Override
              public boolean isBackground()
              {
                 return background;
              }

              @Override
              public List<String> fields()
              {
                 return fields;
              }
           };
           
           list.add(portalDatabaseIndex);
        }
        
        return list;
     }
    
	/**
	 * The one-argument constructor leaves capped false and both limits 0; the three-argument one
	 * chains to it and then marks the collection capped with the given limits.
	 */
	private static class CollectionDefinition extends PortalDatabaseCollection
	{
		private static final long	serialVersionUID	= 735693590204362720L;
		
		private String  name 			= null;
		private boolean capped 			= false;
		private long	maxSize 		= 0;
		private long	maxDocuments 	= 0;
		
		private CollectionDefinition(String name)
		{
			this.name = name;
		}
		
		private CollectionDefinition(String name,long maxSize,long maxDocuments)
		{
			this(name);
			this.capped = true;
			this.maxDocuments = maxDocuments;
			this.maxSize = maxSize;			
		}

		@Override
		public String name()
		{
			return name;
		}

		@Override
		public boolean capped()
		{
			return capped;
		}

		@Override
		public long maxSize()
		{
			return maxSize;
		}

		@Override
		public long maxDocuments()
		{
			return maxDocuments;
		}
		
		/**
		 * Lists all four fields for logging, e.g. "{name = events , capped = true , max-size =
		 * 1048576 , max-documents = 1000}".
		 */
		@Override
		public String toString()
		{
			return "{name = " + name + " , capped = " + capped + " , max-size = " + maxSize + " , max-documents = " + maxDocuments + "}"; 
		}		
	}
}
