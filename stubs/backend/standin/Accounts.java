/*
 * Stand-in backend, accounts area: country codes, sign-in with password or OTP, sign-up, change of password,
 * profiles with siblings and subscriptions, the current student, postal code, and device verification. The SMS
 * gateway is a host that cannot be had, so an OTP is written to stderr and kept in Store.lastOtp by mobile.
 */
package standin;

import com.jalrerel.student.dto.DeviceInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.PostOffice;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.ProfileBase;
import com.jalrerel.student.dto.ProfileUpdateInfo;
import com.jalrerel.student.dto.RegistrationCompletionRequest;
import com.jalrerel.student.dto.RegistrationInitRequest;
import com.jalrerel.student.dto.SecurityInfo;
import com.jalrerel.student.dto.UserSession;

import java.security.SecureRandom;
import java.util.ArrayList;

import static standin.Backend.blank;
import static standin.Backend.idInfo;
import static standin.Backend.ok;
import static standin.Backend.reply;

final class Accounts {
    static final String API = "api/mobility-student/";
    static final String SECURED = "secured-api/mobility-student/";
    static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend b) {
        Store st = b.store;

        b.get(SECURED + "get-country-codes", r -> ok(st.countryCodes));

        b.get(API + "find-customer-by-mobile/{mobile}", r -> {
            Store.Customer customer = st.customerByMobile(r.param("mobile"));
            return ok(idInfo(customer == null ? 0 : customer.id));
        });

        b.get(API + "get-otp/{mobile}/{countryCode}", r -> {
            sendOtp(st, r.param("mobile"));
            return ok("OTP sent");
        });

        b.post(API + "sign-in", r -> {
            SecurityInfo in = r.body(SecurityInfo.class);
            Store.Customer customer = st.customerByMobile(in.mobile);
            boolean valid = customer != null && (!blank(in.password) ? in.password.equals(customer.password)
                    : !blank(in.otp) && in.otp.trim().equals(st.lastOtp.get(customer.mobile)));
            return valid ? ok(session(st, customer)) : reply(null, "ERROR", "Invalid login details.");
        });

        b.post(API + "initiate-sign-up", r -> {
            RegistrationInitRequest in = r.body(RegistrationInitRequest.class);
            if (st.customerByMobile(in.mobile) != null)
                return reply(null, "EXIST", "This mobile number is already registered.");
            long id = st.nextId();
            st.signUps.put(id, in);
            sendOtp(st, in.mobile);
            return ok(idInfo(id));
        });

        // The OTP proves the mobile, so the device used is verified too.
        b.post(API + "complete-sign-up", r -> {
            RegistrationCompletionRequest in = r.body(RegistrationCompletionRequest.class);
            RegistrationInitRequest request = st.signUps.get(in.id);
            if (request == null || blank(in.otp) || !in.otp.trim().equals(st.lastOtp.get(request.mobile.trim())))
                return reply(null, "ERROR", "Invalid OTP.");
            st.signUps.remove(in.id);
            Store.Customer customer = new Store.Customer();
            customer.id = st.nextId();
            customer.mobile = request.mobile.trim();
            customer.password = request.password;
            customer.countryCode = request.countryCode;
            customer.devices.add(in.deviceId);
            Store.Student student = new Store.Student();
            student.id = st.nextId();
            student.customerId = customer.id;
            student.name = request.fullName;
            student.gender = request.gender;
            student.productId = request.standard;
            customer.defaultStudentId = student.id;
            st.customers.add(customer);
            st.students.add(student);
            return ok(session(st, customer));
        });

        b.post(API + "change-password", r -> {
            SecurityInfo in = r.body(SecurityInfo.class);
            Store.Customer customer = st.customerByMobile(in.mobile);
            if (customer == null || blank(in.password) || blank(in.otp) || !in.otp.trim().equals(st.lastOtp.get(customer.mobile)))
                return reply(null, "ERROR", "Invalid OTP.");
            customer.password = in.password;
            return ok("Password changed.");
        });

        b.get(SECURED + "get-profile/{studentId}", r -> {
            Store.Student student = r.student("studentId");
            if (student == null || student.customerId != r.session.customerId)
                return reply(null, "ERROR", "No such student.");
            return ok(profile(st, student));
        });

        b.post(SECURED + "save-default-student-id/{studentId}", r -> {
            Store.Student student = r.student("studentId");
            if (student == null || student.customerId != r.session.customerId)
                return reply(null, "ERROR", "No such student.");
            r.session.studentId = student.id;
            r.customer().defaultStudentId = student.id;
            return ok(idInfo(student.id));
        });

        b.post(SECURED + "save-profile", r -> {
            ProfileUpdateInfo in = r.body(ProfileUpdateInfo.class);
            Store.Student student = st.student(in.id > 0 ? in.id : r.session.studentId);
            if (student == null || student.customerId != r.session.customerId)
                return reply(null, "ERROR", "No such student.");
            student.name = in.name;
            student.gender = in.gender;
            student.schoolName = in.schoolName;
            student.place = in.place;
            student.referralCode = in.referralCode;
            if (in.postalCode != null && st.postOffice(in.postalCode.id) != null)
                student.postOfficeId = in.postalCode.id;
            r.customer().email = in.email;
            return ok(idInfo(student.id));
        });

        // A sibling lives at the current student's address.
        b.post(SECURED + "add-sibling", r -> {
            ProfileBase in = r.body(ProfileBase.class);
            Store.Student current = st.student(r.session.studentId);
            Store.Student student = new Store.Student();
            student.id = st.nextId();
            student.customerId = r.session.customerId;
            student.name = in.name;
            student.gender = in.gender;
            student.productId = in.productId;
            student.schoolName = in.schoolName;
            student.place = current.place;
            student.postOfficeId = current.postOfficeId;
            st.students.add(student);
            return ok(idInfo(student.id));
        });

        b.post(SECURED + "save-postal-code/{postalCodeId}", r -> {
            PostOffice postOffice = st.postOffice(r.id("postalCodeId"));
            if (postOffice == null)
                return reply(null, "ERROR", "No such post office.");
            st.student(r.session.studentId).postOfficeId = postOffice.id;
            return ok(idInfo(postOffice.id));
        });

        b.get(SECURED + "validate-device-id/{deviceId}", r -> {
            Store.Customer customer = r.customer();
            return customer.devices.contains(r.param("deviceId")) ? ok(idInfo(customer.id)) : reply(null, "ERROR", "Unknown device.");
        });

        b.post(SECURED + "save-device-info", r -> {
            DeviceInfo in = r.body(DeviceInfo.class);
            Store.Customer customer = r.customer();
            if (blank(in.otp) || !in.otp.trim().equals(st.lastOtp.get(customer.mobile)))
                return reply(null, "ERROR", "Invalid OTP.");
            if (!customer.devices.contains(in.deviceId))
                customer.devices.add(in.deviceId);
            return ok(idInfo(customer.id));
        });
    }

    /**
     * A 4-digit OTP (the length OtpVerificationDialog takes), "sent" by logging it.
     */
    static void sendOtp(Store st, String mobile) {
        String otp = String.format("%04d", RANDOM.nextInt(10000));
        st.lastOtp.put(mobile.trim(), otp);
        System.err.println("[standin] SMS to " + mobile.trim() + ": your OTP is " + otp);
    }

    static UserSession session(Store st, Store.Customer customer) {
        Store.Session session = new Store.Session();
        session.customerId = customer.id;
        session.studentId = customer.defaultStudentId;
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        st.sessions.put(token.toString(), session);
        UserSession userSession = new UserSession();
        userSession.id = customer.id;
        userSession.token = token.toString();
        userSession.mobile = customer.mobile;
        return userSession;
    }

    static Profile profile(Store st, Store.Student student) {
        Store.Customer customer = st.customer(student.customerId);
        Profile profile = new Profile();
        profile.id = student.id;
        profile.name = student.name;
        profile.gender = student.gender;
        profile.productId = st.productOf(student);
        profile.schoolName = student.schoolName;
        profile.place = student.place;
        profile.referralCode = student.referralCode;
        profile.customerId = customer.id;
        profile.countryCode = customer.countryCode;
        profile.mobile = customer.mobile;
        profile.email = customer.email;
        PostOffice postOffice = st.postOffice(student.postOfficeId);
        if (postOffice != null) {
            profile.postalCode = new ObjectBase(postOffice.id, postOffice.postalCode);
            profile.stateId = (int) st.stateOf(postOffice.id);
        }
        profile.siblings = new ArrayList<>();
        profile.subscriptions = new ArrayList<>();
        for (Store.Student sibling : st.students) {
            if (sibling.customerId != customer.id)
                continue;
            ProfileBase base = new ProfileBase();
            base.id = sibling.id;
            base.name = sibling.name;
            base.gender = sibling.gender;
            base.productId = st.productOf(sibling);
            base.schoolName = sibling.schoolName;
            profile.siblings.add(base);
            profile.subscriptions.addAll(st.subscriptions(sibling.id));
        }
        return profile;
    }
}
