/*
 * Response holding a user's name, contact and address strings, avatar path and birthday, plus
 * careerWinnings and ytdWinnings as doubles.
 */
package com.soldevik.model;

import java.util.Date;

public class UserResponse extends Response {
    public String firstName;
    public String lastName;
    public String email;
    public String gender;
    public String country;
    public String city;
    public String address1;
    public String address2;
    public String address3;
    public String stateProvince;
    public String userWebsite;
    public String fullName;
    public String avatarPath;

    public double careerWinnings;
    public double ytdWinnings;

    public Date birthday;
}
