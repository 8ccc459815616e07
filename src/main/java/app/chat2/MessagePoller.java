/*
 * Polls the server for new messages and applies what comes back. Each onUpdate call issues at most
 * one ApiService.getMessages request, and only while not stopped, no earlier request is pending,
 * the backoff has expired and settings report online. onComplete stores text and rich-text
 * messages in MessageStore and acts on commands from sender 10000: a timed shutdown, an alert or
 * link, or dispatch to a RemoteCommandHandler. It then resets the backoff after a non-empty batch
 * or lengthens it after an empty one.
 */
package app.chat2;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.Listener;
import app.util.RetryTimeout;
import ui.dialog.ProgressDialog;

public class MessagePoller implements Listener, ResponseListener {
   static volatile MessagePoller instance = null;
   RetryTimeout backoff;
   boolean stopped;
   /**
    * True while no poll is in flight; onUpdate clears it after sending, and onComplete sets it
    * again.
    */
   boolean idle;
   MessageStore store;

   public static MessagePoller getInstance() {
      if (instance == null) {
         instance = new MessagePoller();
      }

      return instance;
   }

   public MessagePoller() {
      this.backoff = new RetryTimeout(2000, 1800000);
      this.stopped = false;
      this.idle = true;
      this.store = MessageStore.getInstance();
   }

   @Override
   public void onComplete(Request request) {
      try {
         boolean received = false;
         // An unsent request skips all processing and leaves the backoff as it was.
         if (request.sent) {
            JsonItem response = request.parseResponse();
            // A negative first value in the response is treated as failure: nothing is stored and
            // the backoff is not changed.
            if (response.getIntAt(0) >= 0) {
               JsonItem messages = response.findItem("msgs");
               GameEngine.getProfile();

               for(int index = 0; index < messages.size2(); ++index) {
                  JsonItem item = messages.getItem(index);
                  String type = item.findItem("type").getString();
                  String sendDate = item.findItem("sendDate").getString();
                  int sender = item.findItem("sender").getInt();
                  JsonItem body = item.findItem("body");
                  // Commands are honoured only from sender 10000; commands from anyone else, and
                  // other types such as image, are ignored.
                  if (!type.equals("text")) {
                     if (type.equals("richtext")) {
                        Message message = new Message(type, sendDate, sender, body);
                        this.store.add(message);
                        received = true;
                     } else if (type.equals("cmd") && sender == 10000) {
                        String action = body.getStringByKey("action");
                        if ("shutdown".equals(action)) {
                           final int elapse = body.getIntByKey("elapse");
                           final long start = GameEngine.startTime;
                           Thread shutdownThread = new Thread("MSW") {
                              @Override
                              public void run() {
                                 // Waits by checking GameEngine.startTime once a second until it
                                 // has advanced elapse seconds past its value when the command was
                                 // processed, e.g. 30000 ms for elapse 30, then stops the engine.
                                 while(GameEngine.startTime - start < (long)(elapse * 1000)) {
                                    try {
                                       Thread.sleep(1000L);
                                    } catch (Exception ignored) {
                                    }
                                 }

                                 GameEngine.stopEngine(-99);
                              }
                           };
                           shutdownThread.start();
                           // The countdown message is shown at once, for the same span the thread
                           // waits.
                           FileUtil.showTimedMessage(body.getStringByKey("message"), elapse * 1000);
                        } else if ("message".equals(action)) {
                           int elapse = 5;
                           if (body.findItem("elapse") != null) {
                              elapse = body.getIntByKey("elapse");
                           }

                           JsonItem field;
                           String url;
                           if ((field = body.findItem("url")) != null) {
                              url = body.getStringByKey("url").trim();
                           } else {
                              url = null;
                           }

                           if (url != null && url.equals("")) {
                              url = null;
                           }

                           if (url != null) {
                              // Character 63 is '?': a URL without one gets it before the auth
                              // query is appended, while a URL that already has one receives the
                              // query right after its existing parameters.
                              if (url.indexOf(63) == -1) {
                                 url = url + "?";
                              }

                              url = url + GameEngine.getGameCanvas().getAuthQuery();
                           }

                           if ((field = body.findItem("message")) != null && !field.getString().equals("")) {
                              String text = field.getString();
                              // An unchanging copy of url that the anonymous callback can capture,
                              // since url itself is reassigned above.
                              String targetUrl = url;
                              AlertCallback callback = null;
                              if (url != null) {
                                 callback = new AlertCallback() {
                                    @Override
                                    public void onShow() {
                                    }

                                    @Override
                                    public void onConfirm() {
                                       try {
                                          GameEngine.midlet.openUrl(targetUrl);
                                       } catch (Exception ignored) {
                                       }

                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                 };
                              }

                              // With message text, the alert opens the URL on confirm when one was
                              // given; without text a URL is opened straight away, and with
                              // neither nothing happens.
                              ProgressDialog.createProgressWithListener(null, GameEngine.getLocalizedString(113), text, 0, elapse * 1000, callback);
                           } else if (url != null) {
                              try {
                                 GameEngine.midlet.openUrl(url);
                              } catch (Exception ignored) {
                              }
                           }
                        } else {
                           RemoteCommandHandler handler;
                           JsonItem data = body.findItem("data");
                           // Actions beginning with "event." go to the session manager and those
                           // beginning with "friend." go to the profile; any other action is
                           // skipped for this item only.
                           if (action.startsWith("event.")) {
                              handler = GameEngine.getSessionManager();
                           } else {
                              if (!action.startsWith("friend.")) {
                                 continue;
                              }

                              handler = GameEngine.getProfile();
                           }

                           handler.dispatchCommand(action, sendDate, sender, data);
                        }
                     } else {
                        type.equals("image");
                     }
                  } else {
                     Message message = new Message(type, sendDate, sender, body);
                     this.store.add(message);
                     received = true;
                  }
               }

               if (received) {
                  // Runs once per response, and only when at least one text or rich-text message
                  // was stored.
                  GameEngine.logDebug("/res/wav/msg.wav");
               }

               // Any item, commands included, triggers a view refresh.
               if (messages.size2() > 0) {
                  GameEngine.uiManager.refreshView();
               }

               if (messages.size2() > 0) {
                  // Responses with messages reset the backoff and empty ones lengthen it, so
                  // polling slows while nothing arrives; an exception thrown earlier skips both.
                  this.backoff.resetTimeout();
               } else {
                  this.backoff.backOff();
               }
            }
         }
      } catch (Exception e) {
         GameEngine.logException(e);
      }

      // Set even after an exception, otherwise onUpdate would never poll again.
      this.idle = true;
   }

   public void stop() {
      this.stopped = true;
   }

   @Override
   public void onUpdate() {
      try {
         if (this.stopped) {
            return;
         }

         if (!this.idle) {
            return;
         }

         if (!this.backoff.isExpired()) {
            return;
         }

         if (!GameEngine.settings.isOnline()) {
            return;
         }

         ApiService.getMessages(0L, this);
         // Cleared only after the request call returns; if it throws, idle stays true and the next
         // update can retry.
         this.idle = false;
      } catch (Exception e) {
         GameEngine.logError(-1121, e);
      }

   }
}
