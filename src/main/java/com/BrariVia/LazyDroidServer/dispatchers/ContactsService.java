/*
 * Routes contact and telephony requests from a remote client to a lazily created ContactsHandler.
 * Results go back as JSON lists, maps or success flags, or as raw image bytes for contact photos.
 * handle claims any URI under the contacts prefix; photo, call state and ListMap requests are
 * always served, while every other operation is refused with the demo-version message when
 * AppSettings.rootDisabled is set. Mutating operations read their arguments from the query string,
 * fall back to empty strings or a default type of 2, and answer false without calling the handler
 * when a required argument is empty. init forwards to the handler only after a first request has
 * created it.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import android.util.Log;

import com.BrariVia.LazyDroidServer.AppSettings;
import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Helpers.ContactsHandler;
import com.BrariVia.LazyDroidServer.JsonResponder;
import com.BrariVia.LazyDroidServer.R;

import java.io.InputStream;

/**
 * 
 * Provides access to the contacts service of the device.
 * 
 * /Services/Contacts/List
 * /Services/Contacts/Get?id={id}
 * /Services/Contacts/Get?number={number}
 * /Services/Contacts/Image?id={id}
 * 
 * Insert:
 * 
 * /Services/Contacts/Insert?what=contact&name={name}&account={account}&number={number}&numbertype={numbertype}&starred={starred}
 * /Services/Contacts/Insert?what=number&id={id}&number={number}&numbertype={numbertype}
 * /Services/Contacts/Insert?what=email&id={id}&address={address}&emailtype={emailtype}
 * 
 * Delete:
 * 
 * /Services/Contacts/Delete?what=contact&id={id}
 * /Services/Contacts/Delete?what=number&id={id}&content={number}
 * /Services/Contacts/Delete?what=email&id={id}&content={address}
 * 
 * Update:
 * 
 * /Services/Contacts/Update?what=displayname&id={id}&name={name}
 * /Services/Contacts/Update?what=starred&id={id}
 * 
 */
public final class ContactsService extends JsonResponder {
    private final String basePath = "/Services/Contacts/";
    private final String listPath = "/Services/Contacts/List";
    private final String listMapPath = "/Services/Contacts/ListMap";
    private final String getPath = "/Services/Contacts/Get";
    private final String deletePath = "/Services/Contacts/Delete";
    private final String insertPath = "/Services/Contacts/Insert";
    private final String updatePath = "/Services/Contacts/Update";
    private final String imagePath = "/Services/Contacts/Image";
    private final String accountsPath = "/Services/Contacts/GetAccounts";
    private final String typesPath = "/Services/Contacts/GetTypes";
	private final String callPath = "/Services/Contacts/Call";
	private final String answerPath = "/Services/Contacts/Answer";
	private final String refusePath = "/Services/Contacts/Refuse";
	private final String silencePath = "/Services/Contacts/Silence";
	private final String phoneStatusPath = "/Services/Contacts/GetPhoneStatus";
    String dispatcherTag;
    
    /**
     * Created on the first request under the prefix from the shared context and kept for the life
     * of this dispatcher; init relies on it being null until then.
     */
    ContactsHandler contactsHandler;
    
    public ContactsService() {
        super();
        dispatcherTag = "CONTACTS_DISPATCHER";
    }

    @Override
    public final void init() {
        // Before any request has arrived there is no handler to notify, so init does nothing.
        if (contactsHandler != null) {
            contactsHandler.notifyHandler();
        }
    }
    
	@Override
	public final boolean handle(final ClientSession params) {
		boolean result = false;
		
	    if (params.request.headers.get("uri")
	            .startsWith(basePath)) {
	        
	        // Claimed for the whole prefix. Only the final else, reached when rootDisabled is
	        // false and no path matches, resets it. With rootDisabled set, even an unknown
	        // sub-path stays claimed and receives the demo error.
	        result = true;
	        
	        if (contactsHandler == null) {
	            contactsHandler = new ContactsHandler(store.context);
	        }
	        
	        if (params.request.headers.get("uri")
	                .equalsIgnoreCase(imagePath)) {
	            String id = null;
	            
	            try {
	                if (params.request.queryParams.containsKey("id")) {
	                    id = params.request.queryParams.get("id");
	                } else {
	                    // A missing id is passed on as an empty string rather than null, leaving
	                    // the handler to decide which photo, if any, that yields.
	                    id = "";
	                }
	                
	                InputStream imageStream = contactsHandler.getContactPhoto(id);
	                
	                // Status and type are set before the first chunk is written. No length header
	                // is set, because the stream is copied without knowing its size.
	                params.response.headers.put("code", "200");
	                params.response.headers.put("Content-Type", "image/png");
	                
	                int amountRead = -1;
	                byte[] buffer = new byte[4096];
	                
	                // Copies in 4096-byte blocks, writing only the bytes actually read, so a final
	                // read of 1000 bytes writes 1000, not 4096. The loop stops when read returns
	                // -1 at end of stream, and also on a zero-length read.
	                while ((amountRead = imageStream.read(buffer, 0,
	                        buffer.length)) > 0) {
	                    params.writeChunk(buffer, amountRead);
	                }
	                imageStream.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	                sendError(params, e);
	            }
            } else if (params.request.headers.get("uri")
                    .equalsIgnoreCase(phoneStatusPath)) {
                try {
                    sendMap(params, contactsHandler.getCallState());
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(params, e);
                }
            } else if (params.request.headers.get("uri")
                    .equalsIgnoreCase(listMapPath)) {

                try {
                    sendList(params,
                    		contactsHandler.getPhoneNumbers());
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(params, e);
                }
            } else {
                // Everything below this point is refused while rootDisabled is true, with the
                // message taken from the app's string resources.
                if (AppSettings.rootDisabled) {
                    sendError(params, new Exception(store.context.getString(R.string.demo_version_message)));
                } else {
                    if (params.request.headers.get("uri")
                            .equalsIgnoreCase(listPath)) {
    
                        try {
                            sendList(params,
                            		contactsHandler.getAllContacts());
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(params, e);
                        }
                    } else if (params.request.headers.get("uri")
                            .equalsIgnoreCase(getPath)) {
        
                        try {
                            // id takes precedence: when both id and number are present, only the
                            // id lookup runs.
                            if (params.request.queryParams.containsKey("id")) {
                                String id = params.request.queryParams.get("id");
                                sendList(params,
                                		contactsHandler.getContactDetails(id));
                            } else if (params.request.queryParams
                                    .containsKey("number")) {
                                String number = params.request.queryParams
                                        .get("number");
                                sendList(params,
                                		contactsHandler.getContactsByNumber(number));
                            } else {
                                // Thrown so the shared catch turns it into an error response
                                // carrying this message.
                                throw new Exception("Get Contact needs id or number.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(params, e);
                        }
                    } else if (params.request.headers.get("uri")
                            .equalsIgnoreCase(deletePath)) {
                        try {
                            String id = "";
                            if (params.request.queryParams.containsKey("id")) {
                                id = params.request.queryParams.get("id");
                            }
                            
                            String what = "";
                            if (params.request.queryParams.containsKey("what")) {
                                what = params.request.queryParams.get("what");
                            }
                            
                            // Both id and what are required for any deletion; missing either
                            // answers false without touching the contacts.
                            if (id.length() == 0 ||
                                    what.length() == 0) {
                                sendSuccess(params, false);
                            } else {
                                // Stays 0 for an unrecognised what value or an empty secondary
                                // argument, which makes the response false.
                                int deletions = 0;

                                // Handle raw contact deletion >> what = contact
                                if (what.equalsIgnoreCase("contact")) {
                                	deletions = contactsHandler.deleteRawContact(id);
                                // Handle phone number deletion >> what = number
                                } else if (what.equalsIgnoreCase("number")) {
                                    // For numbers and emails the value to remove comes from the
                                    // content parameter. For example, what=number&id=7&content=555
                                    // passes id 7 and number 555 to deletePhoneNumber.
                                    String number = "";
                                    if (params.request.queryParams.containsKey("content")) {
                                        number = params.request.queryParams.get("content");
                                    }
                                    if (number.length() > 0) {
                                    	deletions = contactsHandler.deletePhoneNumber(id, number);
                                    }
                                } else if (what.equalsIgnoreCase("email")) {
                                    String address = "";
                                    if (params.request.queryParams.containsKey("content")) {
                                        address = params.request.queryParams.get("content");
                                    }
                                    if (address.length() > 0) {
                                    	deletions = contactsHandler.deleteEmail(id, address);
                                    }
                                } else if (what.equalsIgnoreCase("address")) {
                                    // Postal addresses and IM entries read their value from the
                                    // address parameter, not content; organization and nickname
                                    // use parameters of their own name.
                                    String address = "";
                                    if (params.request.queryParams.containsKey("address")) {
                                        address = params.request.queryParams.get("address");
                                    }
                                    if (address.length() > 0) {
                                    	deletions = contactsHandler.deletePostalAddress(id, address);
                                    }
                                } else if (what.equalsIgnoreCase("im")) {
                                    String address = "";
                                    if (params.request.queryParams.containsKey("address")) {
                                        address = params.request.queryParams.get("address");
                                    }
                                    if (address.length() > 0) {
                                    	deletions = contactsHandler.deleteIm(id, address);
                                    }
                                } else if (what.equalsIgnoreCase("organization")) {
                                    String organization = "";
                                    if (params.request.queryParams.containsKey("organization")) {
                                        organization = params.request.queryParams.get("organization");
                                    }
                                    if (organization.length() > 0) {
                                    	deletions = contactsHandler.deleteOrganization(id, organization);
                                    }
                                } else if (what.equalsIgnoreCase("nickname")) {
                                    String nickname = "";
                                    if (params.request.queryParams.containsKey("nickname")) {
                                        nickname = params.request.queryParams.get("nickname");
                                    }
                                    if (nickname.length() > 0) {
                                    	deletions = contactsHandler.deleteNickname(id, nickname);
                                    }
                                }
                                
                                // Success means the handler returned a count of at least one.
                                sendSuccess(params, deletions > 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(params, e);
                        }
                    } else if (params.request.headers.get("uri")
                            .equalsIgnoreCase(insertPath)) {
                        try {
                            String what = "";
                            if (params.request.queryParams.containsKey("what")) {
                                what = params.request.queryParams.get("what");
                            }
                            Log.d(dispatcherTag, "what=" + what);
                            
                            // Without what nothing is inserted and the answer is false.
                            if (what.length() == 0) {
                                sendSuccess(params, false);
                            } else {
                            boolean status = false;
    
                            // Handle raw contact insertion >> what = contact
                            if (what.equalsIgnoreCase("contact")) {
                                String name = "";
                                String account = "";
                                String number = "";
                                // Defaults used when the client omits these parameters. A
                                // non-numeric numbertype throws NumberFormatException, which the
                                // catch turns into an error response.
                                int numbertype = 2;
                                String starred = "0";
                                
                                if (params.request.queryParams.containsKey("name")) {
                                    name = params.request.queryParams.get("name");
                                }
                                if (params.request.queryParams.containsKey("account")) {
                                    account = params.request.queryParams.get("account");
                                }
                                if (params.request.queryParams.containsKey("number")) {
                                    number = params.request.queryParams.get("number");
                                }
                                if (params.request.queryParams.containsKey("numbertype")) {
                                    numbertype = Integer.parseInt(params.request.queryParams.get("numbertype"));
                                }
                                if (params.request.queryParams.containsKey("starred")) {
                                    starred = params.request.queryParams.get("starred");
                                }
                                // Only name is required for a new contact; account and number may
                                // stay empty. A starred value such as "yes" fails the parse and
                                // aborts the insert before addContact runs.
                                if (name.length() > 0) {
                                    // The starred value is only validated, not applied
                                    Integer.parseInt(starred);
                                	contactsHandler.addContact(name, account, number, numbertype);
                                    status = true;
                                }
                            // Handle phone number insertion >> what = number
                            } else if (what.equalsIgnoreCase("number")) {
                                String id = "";
                                String number = "";
                                int numbertype = 2;
                                
                                if (params.request.queryParams.containsKey("id")) {
                                	id = params.request.queryParams.get("id");
                                }
                                if (params.request.queryParams.containsKey("number")) {
                                	number = params.request.queryParams.get("number");
                                }
                                if (params.request.queryParams.containsKey("numbertype")) {
                                	numbertype = Integer.parseInt(params.request.queryParams.get("numbertype"));
                                }
                                // Adding a number needs both the contact id and the number;
                                // otherwise status stays false and nothing is called.
                                if (number.length() > 0 && id.length() > 0) {
                                	contactsHandler.addPhoneNumber(id, number, numbertype);
                                	status = true;
                                }
                            } else if (what.equalsIgnoreCase("email")) {
                                String id = "";
                                String address = "";
                                int emailtype = 2;
                                
                                if (params.request.queryParams.containsKey("id")) {
                                	id = params.request.queryParams.get("id");
                                }
                                if (params.request.queryParams.containsKey("address")) {
                                	address = params.request.queryParams.get("address");
                                }
                                if (params.request.queryParams.containsKey("emailtype")) {
                                    emailtype = Integer.parseInt(params.request.queryParams.get("emailtype"));
                                }
                                // Likewise an email needs both id and address.
                                if (address.length() > 0 && id.length() > 0) {
                                	contactsHandler.addEmail(id, address, emailtype);
                                	status = true;
                                }
                            }
                            
                            // status only records that a handler method was called and returned
                            // without throwing.
                            sendSuccess(params, status);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(params, e);
                        }
                    } else if (params.request.headers.get("uri")
                            .equalsIgnoreCase(updatePath)) {
                        try {
                            String what = "";
                            if (params.request.queryParams.containsKey("what")) {
                                what = params.request.queryParams.get("what");
                            }
                            Log.d(dispatcherTag, "what=" + what);
                            
                            if (what.length() == 0) {
                                sendSuccess(params, false);
                            } else {
                            // Same pattern as insert: status turns true only once a recognised
                            // what value has its required arguments and the handler call returns.
                            boolean status = false;
    
                            // Handle display name update >> what = displayname
                            if (what.equalsIgnoreCase("displayname")) {
                                String name = "";
                                String id = "";
                                
                                if (params.request.queryParams.containsKey("name")) {
                                	name = params.request.queryParams.get("name");
                                }
                                if (params.request.queryParams.containsKey("id")) {
                                	id = params.request.queryParams.get("id");
                                }
                                if (name.length() > 0 &&
                                		id.length() > 0) {
                                	contactsHandler.updateName(id, name);
                                	status = true;
                                }
                            } else if (what.equalsIgnoreCase("starred")) {
                                String id = "";
                                
                                if (params.request.queryParams.containsKey("id")) {
                                	id = params.request.queryParams.get("id");
                                }
                                // No value is read from the request for starred; only the id is
                                // passed on.
                                if (id.length() > 0) {
                                	contactsHandler.toggleStarred(id);
                                	status = true;
                                }
                            }
                            
                            sendSuccess(params, status);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(params, e);
                        }
                    } else if (params.request.headers.get("uri")
                            .equalsIgnoreCase(accountsPath)) {
                        try {
                            sendList(params, contactsHandler.getAccounts());
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(params, e);
                        }
                    } else if (params.request.headers.get("uri")
							.equalsIgnoreCase(typesPath)) {
						try {
							// An absent type is passed as an empty string.
							String type = "";
							if (params.request.queryParams.containsKey("type")) {
								type = params.request.queryParams.get("type");
							}
							
							sendList(params, contactsHandler.getLabelTypes(type));
						} catch (Exception e) {
							e.printStackTrace();
							sendError(params, e);
						}
					} else if (params.request.headers.get("uri")
							.equalsIgnoreCase(callPath)) {
						try {
							String number = "";
							if (params.request.queryParams.containsKey("number")) {
								number = params.request.queryParams.get("number");
							}
							
							// The number is not checked here, and an empty string is passed when
							// the parameter is missing. Success is reported whenever placeCall
							// returns without throwing.
							contactsHandler.placeCall(number);
							sendSuccess(params, true);
						} catch (Exception e) {
							e.printStackTrace();
							sendError(params, e);
						}
					} else if (params.request.headers.get("uri")
							.equalsIgnoreCase(answerPath)) {
						try {
							
							// Answer, Refuse and Silence take no arguments and report true unless
							// the handler throws.
							contactsHandler.answerCall();
							sendSuccess(params, true);
						} catch (Exception e) {
							e.printStackTrace();
							sendError(params, e);
						}
					} else if (params.request.headers.get("uri")
							.equalsIgnoreCase(refusePath)) {
						try {
							contactsHandler.endCall();
							sendSuccess(params, true);
						} catch (Exception e) {
							e.printStackTrace();
							sendError(params, e);
						}
					} else if (params.request.headers.get("uri")
							.equalsIgnoreCase(silencePath)) {
						try {
							contactsHandler.silenceRinger();
							sendSuccess(params, true);
						} catch (Exception e) {
							e.printStackTrace();
							sendError(params, e);
						}
					} else {
                        // An unknown sub-path with the demo gate off is reported as not handled.
                        result = false;
                    }
                }
            }
	    }
	    
	    return result;
	}
}
